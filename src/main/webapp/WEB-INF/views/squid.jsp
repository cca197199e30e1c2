<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<html>
<head><title>squid</title></head>
<body>
<h3>squid: <%= HtmlUtils.htmlEscape(request.getAttribute("cmd") + " " + request.getAttribute("host") + " " + request.getAttribute("url")) %></h3>
${result}
<p><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("squidIpMap"))) %></p>
</body>
</html>
