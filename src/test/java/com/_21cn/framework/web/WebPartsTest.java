/*
 * Tests single web pieces without a servlet container. It runs an HTTP client utility against a
 * local echo server and a reCAPTCHA client against a local verify server. It also covers timed
 * code validation, the audit controller against a recording service, and a statistics filter whose
 * flushes land in a list. The echo server is started once for the class. Its POST counter is
 * shared by every test, so the count asserted only holds while a single test posts.
 */
package com._21cn.framework.web;

import static org.junit.Assert.*;

import com._21cn.framework.service.AdvancedAuditService;
import com._21cn.framework.service.AuditService;
import com._21cn.framework.util.ObjectCountManager;
import com._21cn.framework.util.PageList;
import com._21cn.framework.web.captcha.GoogleRecaptcha;
import com._21cn.framework.web.captcha.RequestValidator;
import com._21cn.framework.web.controller.AuditServiceController;
import com._21cn.framework.web.filter.BaseStatisticLogFilter;
import com._21cn.framework.web.util.HttpClientUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

import recaptcha.VerifyServer;

public class WebPartsTest {
	private static HttpServer server;
	private static String base;
	/**
	 * Counts POSTs the echo server has received across the whole class.
	 */
	private static final AtomicInteger posts = new AtomicInteger();

	/**
	 * An echo server.
	 */
	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The \A delimiter reads the whole body as one token. An empty body gives no
				// token, and the form becomes "".
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String form = scanner.hasNext() ? URLDecoder.decode(scanner.next(), "UTF-8") : "";
				if ("POST".equals(exchange.getRequestMethod())) {
					posts.incrementAndGet();
				}
				// The reply shows the method, URI, decoded form and X-Test header, with null when
				// the header is absent. GET /a?b=1 with no body and X-Test x gives "GET /a?b=1
				// x", with two spaces around the empty form.
				String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form + " "
						+ exchange.getRequestHeaders().getFirst("X-Test");
				byte[] body = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void httpClientGetAndPostToStringAndFile() throws Exception {
		// The expected echoes show the array used as header pairs for GET and as form fields for
		// POST.
		assertEquals("GET /a?b=1  x", HttpClientUtil.getGetResponse(base + "/a?b=1", new String[] { "X-Test", "x" }, "UTF-8").trim());
		assertEquals("POST /p k=v null", HttpClientUtil.getPostResponse(base + "/p", new String[] { "k", "v" }, "UTF-8").trim());
		assertEquals(1, posts.get());
		File file = File.createTempFile("get", ".txt");
		assertTrue(HttpClientUtil.saveGetResponse(base + "/f", file.getPath()));
		assertEquals("GET /f  null", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		file.delete();
	}

	@Test
	public void reCaptchaWidgetAndVerify() throws Exception {
		GoogleRecaptcha recaptcha = new GoogleRecaptcha();
		assertTrue(recaptcha.getCaptchaHtml(new MockHttpServletRequest(), null, null, 0, 0).contains("/challenge?k="));
		HttpServer verify = VerifyServer.start(0);
		// The verifier reads this property to find the local server. Clearing it in finally gives
		// other tests the default again.
		System.setProperty("recaptcha.server", "http://127.0.0.1:" + verify.getAddress().getPort());
		try {
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setRemoteAddr("127.0.0.1");
			request.addParameter("recaptcha_challenge_field", "c1");
			assertTrue(recaptcha.validateResponse(request, "right"));
			assertFalse(recaptcha.validateResponse(request, "wrong"));
		} finally {
			System.clearProperty("recaptcha.server");
			verify.stop(0);
		}
	}

	@Test
	public void timedValidationTakesAFreshCodeAndKeepsAnExpiredOneExpired() throws Exception {
		RequestValidator validator = new RequestValidator();
		validator.setValidateInterval(300);
		// An uppercase copy of a fresh code validates, so matching ignores case.
		assertTrue(validator.challengeTimeout("13800000001", "a1b2"));
		assertTrue(validator.validateTimeout("13800000001", "A1B2"));
		assertTrue(validator.challengeTimeout("13800000002", "c3d4"));
		// Sleeps past the 300 interval so the second code expires before it is checked. It stays
		// rejected on a second try.
		Thread.sleep(400);
		assertFalse(validator.validateTimeout("13800000002", "c3d4"));
		assertFalse(validator.validateTimeout("13800000002", "c3d4"));
		validator.destroy();
	}

	static class Audits implements AdvancedAuditService {
		/**
		 * Records each call as text, so one list checks both the arguments and their order.
		 */
		final List<String> calls = new ArrayList<String>();

		public PageList<?> getAudited(int auditFlag, int pageNo, int pageSize) {
			calls.add("get " + auditFlag + " " + pageNo + " " + pageSize);
			return new PageList<String>();
		}

		public void audit(String[] ids, int auditFlag) {
			calls.add("audit " + Arrays.toString(ids) + " " + auditFlag);
		}

		public void removeNotPassed(String[] ids) {
			calls.add("delete " + Arrays.toString(ids));
		}

		public void addBlackList(String[] ids) {
			calls.add("black " + Arrays.toString(ids));
		}
	}

	private static ModelAndView audit(AuditService service, String... params) throws Exception {
		AuditServiceController controller = new AuditServiceController();
		controller.setAuditService(service);
		controller.setListView("list");
		controller.setErrorView("error");
		controller.setReturnUrl("/audit/list.do");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/audit.do");
		request.setServerName("127.0.0.1");
		// Parameters come as name/value pairs. A repeated name adds a further value, as contentId
		// does below.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return controller.handleRequest(request, new MockHttpServletResponse());
	}

	@Test
	public void auditControllerListsAuditsDeletesAndBlacklists() throws Exception {
		Audits audits = new Audits();
		// No pageSize is given, and the recorded call expects 20.
		ModelAndView list = audit(audits, "todo", "get", "auditFlag", "0", "pageNo", "2");
		assertEquals("list", list.getViewName());
		assertNotNull(list.getModel().get("result"));
		// The given local returnUrl is used for the redirect.
		assertEquals("redirect:/back.html", audit(audits, "contentId", "7", "contentId", "8", "auditFlag", "1", "returnUrl",
				"/back.html").getViewName());
		// The external returnUrl is replaced by the configured one.
		assertEquals("redirect:/audit/list.do", audit(audits, "todo", "delete", "contentId", "9", "returnUrl",
				"http://elsewhere.example/").getViewName());
		// idName names the parameter that holds the ids, here uid.
		audit(audits, "todo", "addBlackList", "idName", "uid", "uid", "5");
		assertEquals(Arrays.asList("get 0 2 20", "audit [7, 8] 1", "delete [9]", "black [5]"), audits.calls);

		// An audit request without ids leads to the error view.
		assertEquals("error", audit(audits, "todo", "audit").getViewName());
		AuditService plain = new AuditService() {
			public PageList<?> getAudited(int auditFlag, int pageNo, int pageSize) {
				return null;
			}

			public void audit(String[] ids, int auditFlag) {
			}
		};
		// A service that only implements AuditService cannot delete, and that gives the error
		// view.
		assertEquals("error", audit(plain, "todo", "delete", "contentId", "1").getViewName());
	}

	/** the caller's statistics filter: counts per path, flushed into a list */
	static class PathCounts extends BaseStatisticLogFilter {
		final List<String> flushed = new ArrayList<String>();

		/**
		 * Counts are kept per request URI, so repeated paths add to one entry.
		 */
		protected ObjectCountManager.ObjectCount logRequest(HttpRequestInfo requestInfo) {
			return addCount(requestInfo.getRequest().getRequestURI());
		}

		/**
		 * Synchronized because flushes can happen off the test thread, and the test reads the list
		 * while polling.
		 */
		protected synchronized void doRefresh(Object object, int count) {
			flushed.add(object + "=" + count);
		}
	}

	/**
	 * The path "sleep" waits 1.1 seconds instead of sending a request, which is past a
	 * refreshSecond of 1.
	 */
	private static PathCounts requests(String count, String size, String second, String... paths) throws Exception {
		PathCounts filter = new PathCounts();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("refreshCount", count);
		config.addInitParameter("refreshSize", size);
		config.addInitParameter("refreshSecond", second);
		filter.init(config);
		for (String path : paths) {
			if (path.equals("sleep")) {
				Thread.sleep(1100);
			} else {
				filter.doFilter(new MockHttpServletRequest("GET", path), new MockHttpServletResponse(), new MockFilterChain());
			}
		}
		return filter;
	}

	private static List<String> flushed(PathCounts filter, int size) throws Exception {
		// Waits up to about five seconds for the expected number of flushes, then returns the list
		// whatever its size.
		for (int i = 0; i < 50 && filter.flushed.size() < size; i++) {
			Thread.sleep(100);
		}
		return filter.flushed;
	}

	@Test
	public void statisticsFlushByCountSizeAgeAndOnDestroy() throws Exception {
		// With refreshCount 3, /a flushes once it reaches 3. /b at 1 stays until destroy writes
		// what is left.
		PathCounts filter = requests("3", "100", "300", "/a", "/a", "/a", "/b");
		assertEquals(Arrays.asList("/a=3"), flushed(filter, 1));
		filter.destroy();
		assertEquals(Arrays.asList("/a=3", "/b=1"), filter.flushed);

		// a full container is written whole, however recent its entries
		filter = requests("100", "3", "300", "/a", "/b", "/c");
		assertEquals(3, flushed(filter, 3).size());
		filter.destroy();

		// once refreshSecond has passed, the next request starts a pass that writes what has aged
		filter = requests("100", "100", "1", "/a", "sleep", "/b");
		assertEquals(Arrays.asList("/a=1"), flushed(filter, 1));
		filter.destroy();
	}
}
