package com._21cn.framework.message.rpc.mina.test;

import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.mina.ClientSpringSupport;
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

/**
 * Test servlet that sends one sayHello message through the shared RPC client and prints the result
 * with the elapsed time.
 */
public class HelloClientServlet extends HttpServlet{
	private static final long serialVersionUID = 8697378087027303742L;
	private Logger log = Logger.getLogger(this.getClass());
	private String[] hosts = new String[]{"test1","test2"};
	private String[] types = new String[]{"sync hardtask:","sync:","async hardtask:","async hardtask pending:","async :", "async pending:"};
	private String topic = "sayHello";
	private String body = "OK";
	private Random rnd = new Random();
	private Client socketClient = ClientSpringSupport.getInstance("sessionPool");
	/**
	 * Constructor of the object.
	 */
	public HelloClientServlet() {
		super();
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy(); 
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		long s = System.currentTimeMillis();
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		HttpRequestInfo info = new HttpRequestInfo(request);

		try {
			// The default is 0 to 2, and 2 is outside the host list, so about a third of random
			// requests go with a null host.
			int hostIndex = info.getIntParameter("host", rnd.nextInt(3));
			int ttl = info.getIntParameter("ttl", -1);
			// The default is 0 to 5, following the order of the types array.
			int type = info.getIntParameter("type", rnd.nextInt(6));	
			out.println(doTest(hostIndex, ttl, type));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("error:" + e);
			out.print("error");
		}
		
		// The cost line is written on both the success and the error path.
		out.println(",cost time:"+(System.currentTimeMillis() - s)+" ms");
		log.debug("cost time:" + (System.currentTimeMillis() - s));
		out.flush();
		out.close();
	}


	public static void main(String[] args) throws Exception{
		HelloClientServlet client = new HelloClientServlet();
		// Each run sends 10000 messages with bodies of 16 B, 1 KiB, 10 KiB and 100 KiB.
		client.doPerfTest(16, 10000);
		client.doPerfTest(1024, 10000);
		client.doPerfTest(10240, 10000);
		client.doPerfTest(100*1024, 10000);
	}
	
	public void doPerfTest(int msgSize, int msgCount) throws Exception{
		byte[] buf = new byte[msgSize];
		int ttl = -1;
		Arrays.fill(buf, (byte)'1');
		// This replaces the shared body, so later doTest and doGet calls on this instance also
		// send this payload.
		body = new String(buf);
		long s = System.currentTimeMillis();
		for(int i=0;i<msgCount;++i){
			int hostIndex =rnd.nextInt(3);
			int type = rnd.nextInt(6);

			// Progress is printed every 1000 messages, starting at message 0.
			if((i%1000) ==0){
				System.out.println(i+":"+(System.currentTimeMillis() - s)+"ms,");
			}
			doTest(hostIndex, ttl, type);
		}
		// The cast holds only while getInstance returns a ClientSpringSupport.
		System.out.println("\n" + ((ClientSpringSupport)socketClient).getSessionPool().getStatisticsInfo());
		System.out.println("======" + msgCount +" msg" + "(size:"+msgSize+")" + " cost time:"+(System.currentTimeMillis() - s));
	}
	
	public Object doTest(int hostIndex, int ttl, int type) throws Exception{
		String host =null;

		// an index outside the host list leaves host null
		if(hostIndex<2){
			host = hosts[hostIndex];
		}

		// A type of exactly 6 is kept and matches no branch below, so only the body comes back.
		if(type >6){
			type = 5;
		}
		// Only types 0 and 1 replace this with the reply; the async types return the body
		// unchanged.
		Object res = body;
		
		if(type ==0){
			res = socketClient.syncRequestHardTask(host, topic, body, ttl);
		}
		
		if(type ==1){
			res = socketClient.syncRequest(host, topic, body, ttl);
		}
		
		if(type ==2){
			socketClient.asyncRequestHardTask(host, topic, body);
		}
		
		if(type ==3){
			socketClient.asyncRequestHardTaskPending(host, topic, body);
		}
		if(type ==4){
			socketClient.asyncRequest(host, topic, body);
		}
		if(type ==5){
			socketClient.asyncRequestPending(host, topic, body);
		}
		
		return res;
	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}

}
