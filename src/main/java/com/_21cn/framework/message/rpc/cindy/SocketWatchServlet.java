/*
 * Serves a health check over HTTP for every SessionPool bean in a Spring bean factory. init picks
 * that factory, either the web application's root context when it defines pools or the client's
 * stand-alone factory. Each GET runs every pool's checkStatus through doWatch and prints OK or
 * CRITICAL; a "pool" parameter skips the check and instead prints each pool's HTML status tables,
 * with "check" asking the pools to check while reporting.
 */
package com._21cn.framework.message.rpc.cindy;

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

public class SocketWatchServlet extends HttpServlet {

	private static final long serialVersionUID = 312066504596045544L;
	
	protected Logger log = Logger.getLogger(this.getClass());
 
	private ListableBeanFactory factory = null ;
	
	/**
	 * Shuts down the client support, and with it the pools it manages, when the container removes
	 * the servlet.
	 */
	public void destroy() {
		ClientSpringSupport.destroy();
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// No-cache headers and an expired date stop a monitor from reading a cached result.
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		PrintWriter out = response.getWriter();

		try {
			boolean ret = this.doWatch(request, response);
			if (ret) {
				out.println("OK");
			} else {
				out.println("CRITICAL");
			}
		} catch (Exception e) {
			// Exceptions, including the one doWatch throws to report failed pools, end up here, so
			// the response carries their messages after "CRITICAL - ".
			out.print("CRITICAL - "+e);
			log.error("watch error:"+e);
			e.printStackTrace();
		}

		// With "pool" set, doWatch has already returned true, so this report always follows a
		// plain OK.
		if(request.getParameter("pool")!=null){
			printCss(out);
			try {
				String[] keys = ClientSpringSupport.getSessionPoolNames(factory);
				boolean check = (request.getParameter("check")!=null);
				for (int i = 0; keys!=null && i < keys.length; i++) {
					SessionPool f = ClientSpringSupport.getSessionPoolByName(factory, keys[i]);
					out.println("<h3> "+keys[i]+" </h3>");
					out.println(f.getStatusInfo(check)+"<br>");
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
	
	private void printCss(PrintWriter out){
		out.println("<br><hr>Socket connnection-pool status:"+"<br>");
		out.println("<style> " +
				".conH {}" +
				".conH TD {" +
				"\tfont: 14px bold;" +
				"color: #000000;" +
				"padding-top: 10px;" +
				"padding-bottom: 10px;" +
				"padding-left: 3px;" +
				"}" +
				".conListH { }" +
				".conListH TD{" +
				"\tfont: 12px bold;" +
				"color: #000000;" +
				"background-color: #ADDAF9;" +
				"\tpadding: 5px 5px 5px 5px;" +
				"}" +
				".conListV {border: solid px #E5E5E5;}" +
				".conListV TD{" +
				"\tfont: 12px;" +
				"\tcolor: #000000;" +
				"\tbackground-color: #FAFAFA;" +
				"\tborder-bottom: solid 1px #E5E5E5;" +
				"padding: 3px 3px 3px 3px;" +
				"}" +
			"</style>");
	}
	
	
	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occurs
	 */
	public void init() throws ServletException {
		// The root Spring context's pools are used when it has any; without such a context the
		// stand-alone client factory is used.
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		try {
			String[] sessionPoolNames = wac == null ? null : ClientSpringSupport.getSessionPoolNames(wac);
			if(sessionPoolNames!=null && sessionPoolNames.length>0){
				factory=wac;
				log.info("sessionPoolNames:"+Arrays.toString(sessionPoolNames)+","+"webapplication cindy socket watch service is inited.");
				return;
			}
		} catch (BeansException e) {
			log.error(e);
			e.printStackTrace();
		}
		
		// Falls back to the client default bean factory when there is no web context, it has no
		// pools or the lookup failed.
		factory= ClientSpringSupport.getClientDefaultSpringBeanFactory();
		log.info("sessionPoolNames:"+Arrays.toString(ClientSpringSupport.getSessionPoolNames(factory))+","+"stand-alone cindy socket watch service is inited.");
	}
	
	protected boolean doWatch(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The pool report asked for by the "pool" parameter replaces the health check, so nothing
		// is checked here.
		if(request.getParameter("pool")!=null) return true;
		boolean ret = true;
		StringBuffer sb = new StringBuffer();
		
		String[] keys = ClientSpringSupport.getSessionPoolNames(factory);
		// Every pool is checked even after one fails, so the exception message lists each pool
		// that threw, one per line.
		for (int i = 0; keys!=null && i < keys.length; i++) {
			SessionPool f = ClientSpringSupport.getSessionPoolByName(factory, keys[i]);
			try {  
				 
				boolean fstatus = f.checkStatus();
				// Once any pool has reported false the result stays false.
				if (ret) ret = fstatus; 
			} catch (Exception e) {
				sb.append(keys[i]+":"+e.getMessage()+"<br>");
				log.error(e);
				e.printStackTrace();
				ret = false;
			}
		}
		
		if(!ret){
			// A failure is reported by throwing; when pools only returned false, without throwing,
			// the message is empty.
			throw new Exception(sb.toString());
		}
		return ret;
	}
}
