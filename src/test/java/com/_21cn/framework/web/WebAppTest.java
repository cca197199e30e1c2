package com._21cn.framework.web;

import static org.junit.Assert.*;

import com._21cn.framework.base.db.DatabaseWatchServlet;
import com._21cn.framework.cache.SimpleCache;
import com._21cn.framework.util.SpringContainer;
import com._21cn.framework.web.captcha.IpDynamicValidator;
import com._21cn.framework.web.captcha.RequestValidator;
import com._21cn.framework.web.captcha.TokenGimpyCaptchaService;
import com._21cn.framework.web.filter.SpringWebContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web application as web.xml joins it, in Jetty on 127.0.0.1, with an origin server for the
 * proxy, squid from the services script, and the MINA and cindy RPC servers for the socket
 * servlets.
 */
public class WebAppTest {
	private static WebAppServer app;
	private static HttpServer origin;
	private static SpringContainer minaServer, cindyServer;

	@BeforeClass
	public static void start() throws Exception {
		// The port is fixed because cacheHeadersAndProxy expects the application's /proxy path to
		// reach this server.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
		origin.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The body names the method and the full URI, so the proxy tests can check exactly
				// what arrived at the origin.
				byte[] body = ("origin " + exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes("UTF-8");
				exchange.getResponseHeaders().set("X-Origin", "yes");
				// Any path ending in /missing answers 404, so the proxy test can check that an
				// error status passes through.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		origin.start();
		minaServer = new SpringContainer("spring.rpc.mina.server.xml");
		minaServer.getBean("rpcserver");
		cindyServer = new SpringContainer("spring.rpc.cindy.server.xml");
		((com._21cn.framework.message.rpc.cindy.DefaultRPCServer) cindyServer.getBean("rpcserver")).start();
		// Started last, once the origin and RPC servers the application's proxy and socket
		// servlets reach are already listening.
		app = new WebAppServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		origin.stop(0);
		minaServer.destroy();
		cindyServer.destroy();
	}

	@Test
	public void uploadSavesRenamedFilesAndReportsTheInvalidOnes() throws Exception {
		String boundary = "----framework";
		StringBuilder form = new StringBuilder();
		// Each row holds a field name, a file name (or null for a plain field) and the content.
		String[][] parts = { { "saveFilePath", null, "files" }, { "returnUrl", null, "/done.html" },
				{ "doc", "notes.txt", "hello upload" }, { "bin", "tool.exe", "MZ" } };
		for (String[] part : parts) {
			// Each part is a boundary line, a Content-Disposition header, a blank line and the
			// value. The closing boundary after the loop adds a trailing "--".
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part[0]).append("\"");
			if (part[1] != null) {
				form.append("; filename=\"").append(part[1]).append("\"\r\nContent-Type: application/octet-stream");
			}
			form.append("\r\n\r\n").append(part[2]).append("\r\n");
		}
		form.append("--").append(boundary).append("--\r\n");
		HttpURLConnection post = (HttpURLConnection) new URL(app.url("/upload.do")).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Writing the body makes the request a POST. It is sent and answered when body reads the
		// status.
		post.getOutputStream().write(form.toString().getBytes("UTF-8"));
		String page = WebAppServer.body(post, "GBK");
		assertTrue(page, page.contains("function uploadReport"));
		assertFalse(page, page.contains("\"bin\""));
		assertTrue(page, page.contains("uploadCompleted(\"/done.html\")"));
		// saveFilePath "files" is resolved under the copied application root. Only the .txt part
		// is saved there, and it must be renamed to digits joined by an underscore, keeping its
		// extension.
		File[] saved = new File(app.root, "files").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{14}_\\d{5}\\.txt"));
		assertTrue(page, page.contains(saved[0].getName()));
	}

	@Test
	public void uploadProgressIsReadWhileTheFileArrives() throws Exception {
		String boundary = "----slow";
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"big.txt\"\r\n\r\n";
		String tail = "\r\n--" + boundary + "--\r\n";
		byte[] data = new byte[40000];
		Arrays.fill(data, (byte) 'x');
		URL url = new URL(app.url("/upload.do"));
		// A raw socket lets the body be sent in two halves, so the progress page can be read while
		// the upload is still incomplete.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			OutputStream out = socket.getOutputStream();
			// Content-Length counts the whole body: head, data and tail. It can use String.length
			// because the text is ASCII, so one character is one byte.
			out.write(("POST /upload.do HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Length: "
					+ (head.length() + data.length + tail.length()) + "\r\nContent-Type: multipart/form-data; boundary="
					+ boundary + "\r\n\r\n" + head).getBytes("UTF-8"));
			out.write(data, 0, 20000);
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK"));
			String cookie = null;
			// The response headers are read after sending only half the data, which the test
			// expects the application to have sent already. The loop ends at the blank line after
			// the headers, and a null from readLine would throw here. The cookie keeps only its
			// name=value part.
			for (String line; !(line = in.readLine()).isEmpty();) {
				if (line.startsWith("Set-Cookie:")) {
					cookie = line.substring(11).trim().split(";")[0];
				}
			}
			String progress = "";
			// Polls up to 50 times at 100 ms, about five seconds, using the same session cookie.
			// The bodies are appended so a report from any poll counts.
			for (int i = 0; i < 50 && !progress.contains("uploadReport("); i++) {
				Thread.sleep(100);
				progress += WebAppServer.body(app.get("/upload/progress.jsp", "Cookie", cookie), "UTF-8");
			}
			assertTrue(progress, progress.contains("uploadReport(") && progress.contains("uploadStatus = \"upload\""));
			// The rest of the data and the closing boundary let the upload finish. Connection:
			// close then ends the stream, which stops the read loop below.
			out.write(data, 20000, data.length - 20000);
			out.write(tail.getBytes("UTF-8"));
			StringBuilder page = new StringBuilder();
			for (String line; (line = in.readLine()) != null;) {
				page.append(line);
			}
			assertTrue(page.toString(), page.toString().contains("upload/progress.jsp") && page.toString().contains("uploadCompleted("));
			progress = WebAppServer.body(app.get("/upload/progress.jsp", "Cookie", cookie), "UTF-8");
			assertTrue(progress, progress.contains("uploadStatus = \"completed\""));
		}
	}

	@Test
	public void captchaImageForATokenAndAnAnswerThatValidatesOnce() throws Exception {
		// This is the running application's own bean, so the validator set below also governs the
		// /common/jcaptcha servlet.
		TokenGimpyCaptchaService service = (TokenGimpyCaptchaService) SpringWebContext.getSpringBean("defaultCaptchaService");
		SimpleCache answers = new SimpleCache();
		// the token validator's limits on a cache the test can read
		RequestValidator tokens = new RequestValidator(answers);
		tokens.setValidateLimit(2);
		tokens.setCorrectLimit(1);
		service.setTokenValidator(tokens);
		MockHttpServletRequest page = new MockHttpServletRequest();
		page.setRemoteAddr("127.0.0.1");
		page.addHeader("User-Agent", "tester");
		String html = service.getCaptchaHtml(page, null, "captcha", 120, 40);
		// (?s) lets the pattern span newlines. If nothing matches, replaceAll returns the whole
		// page, and the later requests fail.
		String token = html.replaceAll("(?s).*name=['\"]captchaToken['\"][^>]*value=['\"]([0-9A-Za-z]+)['\"].*", "$1");

		// Same User-Agent as the page request, with a Referer, so a real captcha image is expected
		// for the token.
		HttpURLConnection image = app.get("/common/jcaptcha?token=" + token, "User-Agent", "tester", "Referer",
				"http://www.portal.example/form.html");
		assertEquals("image/png", image.getContentType());
		assertNotNull(ImageIO.read(image.getInputStream()));
		// The cached entry's text begins with "value:" followed by the answer up to the first
		// comma, and the pattern keeps only that answer.
		String answer = answers.get(token).toString().replaceAll("^value:([^,]*),.*", "$1");

		MockHttpServletRequest form = new MockHttpServletRequest();
		form.setRemoteAddr("127.0.0.1");
		form.addParameter("captchaToken", token);
		// The limits set above are two validations and one correct answer per token. The wrong
		// answer uses one attempt, and the uppercase right answer passes. The third call then
		// fails even with the right answer.
		assertFalse(service.validateResponse(form, answer + "x"));
		assertTrue(service.validateResponse(form, answer.toUpperCase()));
		assertFalse(service.validateResponse(form, answer));

		HttpURLConnection bad = app.get("/common/jcaptcha?token=" + token, "User-Agent", "other", "Referer",
				"http://www.portal.example/form.html");
		// A different User-Agent still gets an image, at the requested width of 120.
		assertEquals(120, ImageIO.read(bad.getInputStream()).getWidth());

		// Chinese words from the word list
		service.setCaptchaFactoryType(1);
		try {
			app.get("/common/jcaptcha?token=" + token, "User-Agent", "tester", "Referer", "http://www.portal.example/");
			assertTrue(answers.get(token).toString().matches("^value:[\\u4e00-\\u9fa5]+,.*"));
		} finally {
			// Restores the default factory type on the shared bean for the other tests.
			service.setCaptchaFactoryType(0);
		}
	}

	@Test
	public void ipLimitsAndBlackList() throws Exception {
		IpDynamicValidator validator = (IpDynamicValidator) SpringWebContext.getSpringBean("ipDynamicValidator");
		validator.add2BlackList("10.1.2.0/24", 60);
		// The client address is taken from X-Forwarded-For. A blocked address is redirected, and
		// the scheme and host are stripped before comparing the Location.
		assertEquals("/error/ipDenied.html", app.get("/limited/a", "X-Forwarded-For", "10.1.2.3").getHeaderField("Location").replaceAll("^https?://[^/]+", ""));
		// An address outside the blocked /24 range passes the filter and reaches the application,
		// which has nothing at this path, hence 404.
		assertEquals(404, app.get("/limited/a", "X-Forwarded-For", "10.1.3.3").getResponseCode());
		int passed = 0;
		// Counts the requests that pass, capped at 200. If the challenge limit were 30, requests 1
		// to 30 would give 404 and the 31st would not, leaving passed at 30.
		while (passed < 200 && app.get("/limited/a", "X-Forwarded-For", "10.9.9.9").getResponseCode() == 404) {
			passed++;
		}
		assertEquals(validator.getRequestValidator().getChallengeLimit(), passed);
	}

	@Test
	public void squidPurgeCacheManagerAndIpList() throws Exception {
		String info = WebAppServer.body(app.get("/showSquid.do?cmd=info&host=localhost"), "UTF-8");
		assertTrue(info, info.contains("127.0.0.1:3128 command:info, return code:200"));
		// The [1-3] range expands to three URLs, and each purge reports the proxy's status.
		String purge = WebAppServer.body(app.get("/showSquid.do?cmd=purge&url=http://localhost/news/[1-3].html"), "UTF-8");
		assertTrue(purge, purge.contains("purge http://localhost/news/3.html"));
		assertTrue(purge, purge.contains("squid:127.0.0.1:3128:404"));
		app.get("/showSquid.do?cmd=addIp&host=localhost&ips=127.0.0.11");
		String removed = WebAppServer.body(app.get("/showSquid.do?cmd=removeIp&host=localhost&ips=127.0.0.1"), "UTF-8");
		assertTrue(removed, removed.contains("{localhost=127.0.0.1:3128,127.0.0.11}"));
		removed = WebAppServer.body(app.get("/showSquid.do?cmd=removeIp&host=localhost&ips=127.0.0.11"), "UTF-8");
		assertTrue(removed, removed.contains("{localhost=127.0.0.1:3128}"));
	}

	@Test
	public void squidPageShowsTheRequestAsText() throws Exception {
		// %3Cb%3E decodes to <b>, and the page must show it escaped as text.
		String info = WebAppServer.body(app.get("/showSquid.do?cmd=info&host=%3Cb%3Ex"), "UTF-8");
		assertTrue(info, info.contains("no squid for the host:&lt;b&gt;x") && !info.contains("<b>"));
		String purge = WebAppServer.body(app.get("/showSquid.do?cmd=purge&url=http://n.example/%3Ci%3E.html"), "UTF-8");
		assertTrue(purge, purge.contains("purge http://n.example/&lt;i&gt;.html") && !purge.contains("<i>"));
	}

	@Test
	public void squidIpsAddedAndRemovedAsWholeEntries() throws Exception {
		app.get("/showSquid.do?cmd=addIp&host=t.example&ips=10.0.0.11,10.0.0.2:3129");
		String added = WebAppServer.body(app.get("/showSquid.do?cmd=addIp&host=t.example&ips=10.0.0.1,10.0.0.2"), "UTF-8");
		assertTrue(added, added.contains("t.example=10.0.0.11,10.0.0.2:3129,10.0.0.1,10.0.0.2"));
		String removed = WebAppServer.body(app.get("/showSquid.do?cmd=removeIp&host=t.example&ips=10.0.0.11,10.0.0.2:3129,10.0.0.1,10.0.0.2"), "UTF-8");
		// Once all four entries are removed, the host disappears from the listing entirely.
		assertFalse(removed, removed.contains("t.example="));
	}

	@Test
	public void cacheHeadersAndProxy() throws Exception {
		HttpURLConnection cached = app.get("/upload/report.html");
		assertTrue(cached.getHeaderField("Cache-Control").contains("max-age=3600"));
		// The expiry must be more than 3500 seconds ahead, which leaves slack against the
		// 3600-second max-age.
		assertTrue(cached.getExpiration() > System.currentTimeMillis() + 3500 * 1000L);
		assertTrue(app.get("/error/ipDenied.html").getHeaderField("Cache-Control").contains("no-cache"));

		// The origin must see the same path and query the client sent.
		HttpURLConnection proxied = app.get("/proxy/page?x=1");
		assertEquals("origin GET /proxy/page?x=1", WebAppServer.body(proxied, "UTF-8"));
		assertEquals("yes", proxied.getHeaderField("X-Origin"));
		// the target host is the configured one, whatever the request asks
		assertEquals("origin GET /proxy/page?host=127.0.0.1:9", WebAppServer.body(app.get("/proxy/page?host=127.0.0.1:9"), "UTF-8"));
		assertEquals(404, app.get("/proxy/missing").getResponseCode());
	}

	@Test
	public void databaseHealth() throws Exception {
		assertEquals("OK", WebAppServer.body(app.get("/watch/db"), "GBK").trim());

		// A separate servlet instance shares the application's Spring context through the root
		// context attribute. Its time tolerance of 0 makes it report unsynchronised time.
		DatabaseWatchServlet strict = new DatabaseWatchServlet();
		MockServletContext context = new MockServletContext();
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, SpringWebContext.getSpringContext());
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter("validTimeDifference", "0");
		strict.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		strict.service(new MockHttpServletRequest("GET", "/"), response);
		assertTrue(response.getContentAsString().startsWith("WARNING - System time is not synchronized"));

		DriverManagerDataSource dataSource = (DriverManagerDataSource) SpringWebContext.getSpringBean("dataSource");
		// Points the shared data source at a URL the test expects to fail. The finally block puts
		// the working URL back for the other tests.
		dataSource.setUrl("jdbc:mariadb://127.0.0.1:9/test");
		try {
			assertTrue(WebAppServer.body(app.get("/watch/db"), "GBK").startsWith("CRITICAL - "));
		} finally {
			dataSource.setUrl("jdbc:mariadb://127.0.0.1:3306/test");
		}
	}

	@Test
	public void socketServletsOfTheRpcPoolsAndTheGroup() throws Exception {
		// Each /watch path must answer OK, and the query flags ask for pool or view details
		// instead.
		assertEquals("OK", WebAppServer.body(app.get("/watch/mina"), "UTF-8").trim());
		assertTrue(WebAppServer.body(app.get("/watch/mina?pool"), "UTF-8").contains("sessionPool"));
		assertTrue(WebAppServer.body(app.get("/hello/mina?host=0&type=1"), "UTF-8").startsWith("hello:OK"));
		assertEquals("OK", WebAppServer.body(app.get("/watch/cindy"), "UTF-8").trim());
		assertTrue(WebAppServer.body(app.get("/hello/cindy?host=1&type=0"), "UTF-8").startsWith("hello:OK"));
		assertEquals("OK", WebAppServer.body(app.get("/watch/jgroups"), "UTF-8").trim());
		assertTrue(WebAppServer.body(app.get("/watch/jgroups?view"), "UTF-8").contains("127.0.0.1"));
	}
}
