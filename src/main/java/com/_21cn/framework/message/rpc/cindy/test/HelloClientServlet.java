/*
 * Test driver for the RPC client: doTest sends the current body on the "sayHello" topic through a
 * Client that ClientSpringSupport returns for the id "sessionPool", using one of six modes chosen
 * by type. doGet reads host, ttl and type from request parameters, falls back to random values,
 * and prints the result with the elapsed time. doPerfTest and main call doTest in a loop with a
 * random host and mode. body is shared field state, so a perf run changes what later doGet calls
 * send.
 */
package com._21cn.framework.message.rpc.cindy.test;

import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.cindy.ClientSpringSupport;
import com._21cn.framework.web.HttpRequestInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HelloClientServlet extends HttpServlet {
	private static final long serialVersionUID = 8697378087027303742L;
	private Logger log = Logger.getLogger(getClass());
	private String hosts[] = { "test1", "test2" };
	private String types[] = new String[] { "sync hardtask:", "sync:",
			"async hardtask:", "async hardtask pending:", "async :",
			"async pending:" };
	private String topic = "sayHello";
	private String body = "OK";
	private Random rnd = new Random();

	private Client socketClient = ClientSpringSupport
			.getInstance("sessionPool");

	public void init() throws ServletException {

	}

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		long s = System.currentTimeMillis();
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		HttpRequestInfo info = new HttpRequestInfo(request);
		try {
			// nextInt(3) yields 0 to 2, and 2 makes doTest send with host null, so random requests
			// go to test1, test2 or a null host.
			int hostIndex = info.getIntParameter("host", rnd.nextInt(3));
			int ttl = info.getIntParameter("ttl", -1);
			int type = info.getIntParameter("type", rnd.nextInt(6));
			out.println(doTest(hostIndex, ttl, type));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("error:" + e);
			out.print("error");
		}
		out.println(",cost time:" + (System.currentTimeMillis() - s) + " ms");
		log.debug("cost time:" + (System.currentTimeMillis() - s));
		out.flush();
		out.close();
	}

	public static void main(String[] args) throws Exception {
		HelloClientServlet client = new HelloClientServlet();
		client.doPerfTest(16, 10000);
		client.doPerfTest(1024, 10000);
		client.doPerfTest(1024 * 10, 10000);
		client.doPerfTest(1024 * 100, 10000);

	}

	public void doPerfTest(int msgSize, int msgCount) throws Exception {
		byte[] buf = new byte[msgSize];

		int ttl = -1;
		Arrays.fill(buf, (byte) '1');
		// Replaces the shared body. For example, msgSize 16 gives sixteen '1' characters, and
		// every later doTest call sends that text.
		body = new String(buf);
		long s = System.currentTimeMillis();
		for (int i = 0; i < msgCount; i++) {
			int hostIndex = rnd.nextInt(3);
			int type = rnd.nextInt(6);
			if (i % 1000 == 0) {
				System.out
						.println(i + ":" + (System.currentTimeMillis() - s)
								+ "ms,");
			}

			this.doTest(hostIndex, ttl, type);
		}
		System.out.println("\n"
				+ ((ClientSpringSupport) socketClient).getSessionPool()
						.getStatisticsInfo());
		log.error("======" + msgCount + " msg(size:" + msgSize + ") cost time:"
				+ (System.currentTimeMillis() - s));

	}

	public Object doTest(int hostIndex, int ttl, int type) throws Exception {
		String host = null;

		// Index 0 or 1 picks a name from hosts; any larger index leaves host null.
		if (hostIndex < 2)
			host = hosts[hostIndex];

		// Only values above 6 become 5. The value 6 and negative values match no branch, so they
		// return body without sending anything.
		if (type > 6)
			type = 5;

		Object res = null;
		// The async modes get nothing back from the client, so types 2 to 5 return the sent body.
		// Only types 0 and 1 replace it with the reply.
		res = body;

		if (type == 0) {
			res = socketClient.syncRequestHardTask(host, topic, body, ttl);
		}
		if (type == 1) {
			res = socketClient.syncRequest(host, topic, body, ttl);
		}
		if (type == 2) {

			socketClient.asyncRequestHardTask(host, topic, body);
		}
		if (type == 3) {

			socketClient.asyncRequestHardTaskPending(host, topic, body);

		}
		if (type == 4) {
			socketClient.asyncRequest(host, topic, body);
		}
		if (type == 5) {
			socketClient.asyncRequestPending(host, topic, body);
		}
		return res;
	}
}
