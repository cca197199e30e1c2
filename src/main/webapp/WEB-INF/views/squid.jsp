<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>squid</title></head>
<body>
<h3>squid: ${cmd} ${host} ${url}</h3>
${result}
<p>${squidIpMap}</p>
</body>
</html>
