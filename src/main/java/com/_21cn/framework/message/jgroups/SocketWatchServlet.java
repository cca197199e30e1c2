/*
 * A health-check servlet that tests the group by sending itself a message. init() fetches the
 * service bean from the Spring context, named by the jgroupsMessageService init parameter or else
 * messageService, and appends this servlet to its listener list. Each GET sends a
 * checkJgroupStatus message and waits up to five seconds for this node's own copy to arrive back
 * through the group, then prints OK or CRITICAL. With a view parameter the test is skipped and the
 * known member addresses are printed.
 */
package com._21cn.framework.message.jgroups;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SocketWatchServlet extends HttpServlet implements MessageListener {

	private static final long serialVersionUID = 312066504596045544L;

	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * Set once in init() and shared by all requests.
	 */
	JgroupsMessageService messageService = null;
	/**
	 * Guarded by this object's monitor; onReceived sets it on the message-receiving thread.
	 */
	protected boolean testResult = false;

	/**
	 * 页面销毁
	 * 
	 * @see javax.servlet.Servlet#destroy()
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * doGet
	 * 
	 * @param request
	 *            {@link HttpServletRequest}
	 * @param response
	 *            {@link HttpServletResponse}
	 * @throws ServletException
	 *             when servlet exception has occurred
	 * @throws IOException
	 *             when IO exception has occurred
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html");
		// Caching is turned off so every poll runs a fresh check.
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		PrintWriter out = response.getWriter();
		try {
			boolean ret = doWatch(request, response);
			if (ret) {
				out.println("OK");
			} else {
				out.println("CRITICAL");
			}
		} catch (Exception e) {
			// An exception also reports CRITICAL, followed by its text.
			out.print("CRITICAL - " + e);
			log.error("watch error:" + e);
			e.printStackTrace();
		}
		// With a view parameter the address list follows the OK line.
		if (request.getParameter("view") != null) {
			printCss(out);
			try {
				out.println(messageService.getAddressSet());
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
		out.println("<br><hr>jgroups socket addresses:<br>");
		out.println("<style>"
				+ " .conH {}"
				+ ".conH TD {"
				+ "\tfont: 14px bold;"
				+ "color: #000000;"
				+ "padding-top: 10px;"
				+ "padding-bottom: 10px;"
				+ "padding-left: 3px;"
				+ "}"
				+ ".conListH { }"
				+ ".conListH TD{"
				+ "\tfont: 12px bold;"
				+ "color: #000000;"
				+ "background-color: #ADDAF9;"
				+ "\tpadding: 5px 5px 5px 5px;"
				+ "}"
				+ ".conListV {border: solid px #E5E5E5;}"
				+ ".conListV TD{"
				+ "\tfont: 12px;"
				+ "\tcolor: #000000;"
				+ "\tbackground-color: #FAFAFA;"
				+ "\tborder-bottom: solid 1px #E5E5E5;"
				+ "padding: 3px 3px 3px 3px;"
				+ "}"
				+ "</style>");
	}

	@Override
	public void init() throws ServletException {
		WebApplicationContext wac = WebApplicationContextUtils
				.getRequiredWebApplicationContext(getServletContext());
		String serviceName = getServletConfig().getInitParameter(
				"jgroupsMessageService");
		if (serviceName == null) {
			serviceName = "messageService";
		}
		messageService = (JgroupsMessageService) wac.getBean(serviceName);
		// Appended at the end of the list, so checks reach it only after earlier listeners return
		// true, and a topic listener for checkJgroupStatus would bypass it.
		messageService.getListenerList().add(this);
		log.info("jgroups socket watch service is inited.");
	}

	protected boolean doWatch(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (request.getParameter("view") != null) {
			// The view request counts as healthy without any network test.
			return true;
		}
		synchronized (this) {
			// The result is reset and the message sent under the lock; wait releases it so
			// onReceived can set the flag and notify, and after 5000 ms without an echo false is
			// returned.
			testResult = false;
			messageService.send(new Message("checkJgroupStatus", null));
			this.wait(5000);
			return testResult;
		}
	}

	@Override
	public boolean onReceived(Message msg, MessageSender sender) {
		if (msg.getTopic().equalsIgnoreCase("checkJgroupStatus")) {
			// Only this node's own message counts, so checks started on other nodes never wake
			// this one.
			if (msg.getSrcAddress().equals(sender.getLocalAddress())) {
				synchronized (this) {
					testResult = true;
					this.notifyAll();
				}
			}
			// Returning false stops other listeners for check messages, while true lets every
			// other message continue down the list.
			return false;
		}
		return true;
	}

}
