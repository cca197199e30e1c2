/*
 * Serves a health check for every SessionPool that ClientSpringSupport finds in a bean factory,
 * which is chosen once in init. doGet first writes OK or CRITICAL based on doWatch. doWatch runs
 * checkStatus on each pool unless the pool parameter is present. When pool is given, the page then
 * gets styles and each pool's HTML status table, and the factories' own checks run only if check
 * is also given. destroy hands shutdown to ClientSpringSupport before the servlet's own destroy.
 */
package com._21cn.framework.message.rpc.mina;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 监控服务
 */
public class SocketWatchServlet extends HttpServlet {
	private static final long serialVersionUID = 312066504596045544L;
	protected Logger log = Logger.getLogger(getClass()); 
 
	private ListableBeanFactory factory = null;

	@Override
	public void destroy() {
		ClientSpringSupport.destroy();
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The no-cache header and an expired date keep browsers and proxies from showing an old
		// status.
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);

		PrintWriter out = response.getWriter();
		try {
			// doWatch reports failure by throwing. Its message lists the pools that threw, and it
			// is printed after "CRITICAL - " in the catch.
			boolean ret = doWatch(request, response);
			if (ret) {
				out.println("OK");
			} else {
				out.println("CRITICAL");
			}
		} catch (Exception e) {
			out.print("CRITICAL - " + e);
			log.error("watch error:" + e);
			e.printStackTrace();
		}
		// The status listing is written even after a CRITICAL result, and an error while building
		// it is printed into the page inside pre tags.
		if(request.getParameter("pool")!=null) {		
			printCss(out);
			try {
				String keys[] = ClientSpringSupport.getSessionPoolNames(factory);
				boolean check= request.getParameter("check")!=null;
				for(int i=0; keys != null && i < keys.length; i++) {
					SessionPool s = ClientSpringSupport.getSessionPoolByName(factory, keys[i]);
					out.println("<h3> "+keys[i]+" </h3>");
					out.println(s.getStatusInfo(check)+"<br>");
				}
			} catch (Exception e) {
				out.println("<br><pre>");
				e.printStackTrace(out);
				out.println("</pre>");
				e.printStackTrace();
			}
		}
		out.flush();
		out.close();

	}

	private void printCss(PrintWriter out) {
		out.println("<br><hr>Socket connnection-pool status:<br>");
		out.println("<style> .conH {}.conH TD {"
				+ "	font: 14px bold;color: #000000;padding-top: 10px;padding-bottom: 10px;padding-left: 3px;"
				+ "}.conListH { }.conListH TD{"
				+ "	font: 12px bold;color: #000000;background-color: #ADDAF9;"
				+ "	padding: 5px 5px 5px 5px;"
				+ "}.conListV {border: solid px #E5E5E5;}.conListV TD{"
				+ "	font: 12px;"
				+ "	color: #000000;"
				+ "	background-color: #FAFAFA;"
				+ "	border-bottom: solid 1px #E5E5E5;"
				+ "	padding: 3px 3px 3px 3px;"
				+ "}</style>");
	}

	public void init() throws ServletException {
		// Without a root Spring context the stand-alone client factory is used.
		WebApplicationContext ctx = WebApplicationContextUtils
				.getWebApplicationContext(this.getServletContext());

		String[] sessionPoolNames=null;
		try{
			// The web context is used only when it holds at least one session pool; with none, or
			// on a BeansException, the stand-alone factory below is used.
			sessionPoolNames = ctx == null ? null : ClientSpringSupport.getSessionPoolNames(ctx);
			if(sessionPoolNames!=null&&sessionPoolNames.length>0){ 
				factory = ctx;
				log.info("sessionPoolNames:"+Arrays.toString(sessionPoolNames)+",webapplication mina socket watch service is inited.");
				return;
			}
		}catch(BeansException e){
			log.error(e);
			e.printStackTrace();
		}
		    factory = ClientSpringSupport.getClientDefaultSpringBeanFactory();
			log.info("sessionPoolNames:"+Arrays.toString(ClientSpringSupport.getSessionPoolNames(factory)) +",stand-alone mina socket watch service is inited.");
	}

 
	/**
	 * 执行监控.
	 * @return 全部正常时返回true,否则抛出异常
	 */
	protected boolean doWatch(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 请求状态页面时不做检查
		if (request.getParameter("pool") != null) {
			return true;
		}

		boolean ret = true;
		StringBuffer sb = new StringBuffer();
		String keys[] = ClientSpringSupport.getSessionPoolNames(factory);
		// Every pool is checked even after one fails, and ret keeps the first false. A pool that
		// returns false without throwing adds no text, so the thrown message can be empty.
		for(int i=0; keys != null && i < keys.length; i++) {
			SessionPool f=ClientSpringSupport.getSessionPoolByName(factory, keys[i]);
			try {
				boolean fstatus = f.checkStatus();
				if (ret) {
					ret = fstatus;
				}
			} catch (Exception e) {
				sb.append(keys[i]).append(":").append(e.getMessage()).append("<br>");
				log.error(e);
				e.printStackTrace();
				ret = false;
			}
		}
		if(!ret){
			throw new Exception(sb.toString());
		}
		return ret;
	}

}
