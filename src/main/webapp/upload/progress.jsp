<%@ page contentType="text/javascript; charset=UTF-8" %><%
	// the upload's progress for report.html to run: each script once, then the status
	com._21cn.framework.web.HttpResponseUtil.setNoCacheHeader(response);
	synchronized (session) {
		Object script = session.getAttribute("script");
		session.removeAttribute("script");
		out.println(script == null ? "" : script);
		out.println("uploadStatus = \"" + session.getAttribute("status") + "\";");
	}
%>
