/*
 * Serves an admin page for a set of cache servers grouped by host name. handleRequest reads the
 * cmd parameter and either shows the mapping, edits it, sends PURGE requests for one or more URLs,
 * or sends a cache_object TRACE command to every server of a host. The host-to-servers mapping
 * lives in squidIpMap as comma-separated "ip" or "ip:port" strings, and getSquidIp splits it for
 * lookups. Each network call goes through doSocketRequest, which writes a raw HTTP request over a
 * plain socket and reads until the server closes; parseHttpResponse then picks out the status code
 * and body. Results are built as HTML fragments and put into the model under "result" for
 * squidView.
 */
package com._21cn.framework.web.controller;

import com._21cn.framework.web.HttpRequestInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Squid管理controller
 * 
 * <br>
 * 属性：
 * <li>squidView：squid处理后显示页面</li>
 * <li>squidIpMap：squid列表Map，由多个squid的ip地址组成，其中key值是用来判断请求url中的域名，即squidIpMap中的key必须能区分的出请求域名。ip地址格式：
 * <em>ip:port</em> 或者<em>ip</em></li>
 * <br>
 * 请求参数：
 * <li>cmd<b>(必须)</b>：处理指令，有效指令有:
 * <ul>
 * <li><em>none</em> 显示squid的ip列表</li>
 * <li><em>addIp</em> 在squid设置中增加host-ip键值对</li>
 * <li><em>removeIp</em> 在squid设置中删除已有host-ip键值对</li>
 * <li><em>purge</em> 提交squid页面刷新指令，参数必须有url</li>
 * <li>其它指令：作为squid cache_object管理指令发送，参数必须有host</li>
 * </ul>
 * </li>
 * <li>host：指定host域名</li>
 * <li>url<b>(可选)</b>：指定刷新的地址，可以使用[n-m]模式</li>
 * <li>ips<b>(可选)</b>：更新的Squid IP列表，使用逗号间隔</li>
 * <br>
 * example:
 * <ul>
 * <li><a href="showSquid.do?cmd=none">显示squid ip列表</a></li>
 * </ul>
 */
public class SquidController implements Controller {
    private Logger log = Logger.getLogger(this.getClass());

    /**
     * Name of the view rendered for every command, including the error results; set through
     * setSquidView.
     */
    private String squidView;

    /**
     * Maps a host name to a comma-separated list of "ip" or "ip:port" entries; lookups use the
     * exact key, and the TreeMap keeps keys sorted for anyone iterating it.
     */
    private Map<String,String> squidIpMap = new TreeMap<String,String>();

    /**
     * 向指定Socket发出请求，并返回response
     * 
     * @param host
     * @param port
     * @param request
     * @return response内容，出错时返回<em>error:<错误信息></em>
     */
    private String doSocketRequest(String host, int port, String request) {
        Socket sock = null;
        // Connection and I/O failures come back as an "error:" string instead of an exception, and
        // the socket is closed in finally whether or not the exchange succeeded.
        try {
            sock = new Socket(host, port);
            return doSocketRequest(sock, request);
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            return "error:" + e;
        }
        catch (IOException e) {
            e.printStackTrace();
            return "error:" + e;
        }
        finally {
            if (sock != null) {
                try {
                    sock.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the whole request, then reads 1024-byte chunks until read reports end of stream, so
     * the result is complete only once the server closes the connection; each chunk is decoded
     * with the platform default charset.
     */
    private String doSocketRequest(Socket sock, String request) throws IOException {
        StringBuffer ret = new StringBuffer();
        OutputStream out = sock.getOutputStream();
        out.write(request.getBytes());

        BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
        byte[] buf = new byte[1024];
        int num = in.read(buf);
        while (num > 0) {
            ret.append(new String(buf, 0, num));
            num = in.read(buf);
        }
        return ret.toString();
    }

    /**
     * Splits on the first blank line into head and body, e.g. "HTTP/1.0 200 OK\r\nServer:
     * x\r\n\r\nbody" gives statusCode "200", Server "x" and responseBody "body"; header names and
     * values are trimmed, and a null response gives null.
     */
    private Map<String,String> parseHttpResponse(String response) {
        Map<String,String> obj = new HashMap<String,String>();
        if (response == null)
            return null;
        String[] part = response.split("\r\n\r\n");
        String headpart = part[0];
        String[] header = headpart.split("\r\n");
        if (header.length > 0) {
            // The status code is the second space-separated token of the status line.
            obj.put("statusCode", header[0].split(" ")[1]);
        }
        for (int i = 1; i < header.length; i++) {
            String[] item = header[i].split(":");
            obj.put(item[0].trim(), item[1].trim());
        }
        if (part.length > 1) {
            obj.put("responseBody", part[1]);
        }
        return obj;
    }

    private String getSquidInfo(String host, String command) {
        String cmd = "TRACE cache_object://" + host + "/" + command + " HTTP/1.0\r\n";
        cmd += "Accept: */*\r\n";
        cmd += "Max-Forwards: 1\r\n\r\n";
        // The same request text is sent unchanged to each server mapped to the host.
        String[] squidIp = getSquidIp(host);

        StringBuffer ret = new StringBuffer();
        // A host with no mapping yields a red HTML error; the host is HTML-escaped because it
        // comes from the request.
        if (squidIp == null || squidIp.length == 0) {
            log.error("ERROR: no squid for the host:" + host);
            return ret.append("<span style='color:red'>ERROR: no squid for the host:")
                    .append(HtmlUtils.htmlEscape(host)).append("</span>").toString();
        }
        else {
            for (int i = 0; i < squidIp.length; i++) {
                // Appending ":80" supplies a default port: "ip" becomes ["ip","80"], while
                // "ip:8081" becomes ["ip","8081","80"], so index 1 is always the port to use.
                String[] ipPort = (squidIp[i] + ":80").split(":");
                Map<String,String> map = parseHttpResponse(doSocketRequest(ipPort[0], Integer.parseInt(ipPort[1]), cmd));
                log.debug("squid:" + squidIp[i] + " command: " + command + ", return code:"
                        + map.get("statusCode"));
                // Each server gets an h5 line with its address, the escaped command and the status
                // code, followed by the response body in a pre block.
                ret.append("<h5>").append(squidIp[i]).append(" command:").append(HtmlUtils.htmlEscape(command)).append(
                        ", return code:").append(map.get("statusCode")).append("</h5>\n");
                ret.append("<pre>").append(map.get("responseBody")).append("</pre>\n");
            }
        }
        return ret.toString();
    }

    /**
     * 提交Squid清理指令<em>PURGE</em>
     * 
     * @param urlString
     * @return 清理指令结果字符串
     * @see #parseUrl(String)
     */
    private String purgeUrl(String urlString) {
        // Bracket patterns are expanded first, so one call can purge several pages; each URL's own
        // host selects the servers.
        List<String> urlList = parseUrl(urlString);
        URL url = null;
        StringBuffer ret = new StringBuffer();
        for (Iterator<String> iter = urlList.iterator(); iter.hasNext();) {
            String urls = iter.next();

            ret.append("<h5>purge ").append(HtmlUtils.htmlEscape(urls)).append(":</h5>\n");
            try {
                url = new URL(urls);
            }
            catch (MalformedURLException e) {
                log.error("not valid url: " + urls);
                // The first malformed URL stops the loop and returns what was built so far plus
                // the error, so later URLs are not purged and no OK! line is added.
                return ret.append("<span style='color:red'>ERROR: not valid url: ").append(HtmlUtils.htmlEscape(urls))
                        .append("</span>").toString();
            }

            // The Host header carries the URL's host, and Connection: close asks the server to end
            // the connection so the read loop in doSocketRequest can finish.
            String cmd = "PURGE " + urls + " HTTP/1.1\r\n";
            cmd = cmd + "Host: " + url.getHost() + "\r\n";
            cmd += "Accept: */*\r\n";
            cmd += "Connection: close\r\n\r\n";
            String[] squidIp = getSquidIp(url.getHost());
            // As with a malformed URL, a host with no mapped servers ends the whole purge at this
            // URL.
            if (squidIp == null || squidIp.length == 0) {
                log.error("purge failed: no squid for the url:" + urls);
                return ret.append("<span style='color:red'>ERROR: no squid for the url: ").append(
                        HtmlUtils.htmlEscape(urls)).append("</span>").toString();
            }
            else {
                for (int i = 0; i < squidIp.length; i++) {
                    int port = 80;
                    String ip = squidIp[i];
                    // Entries without ':' keep port 80; "ip:8081" is split into the address and
                    // port 8081.
                    int index = ip.indexOf(':');
                    if (index > 0) {
                        port = Integer.parseInt(ip.substring(index + 1));
                        ip = ip.substring(0, index);
                    }
                    Map<String,String> map = parseHttpResponse(doSocketRequest(ip, port, cmd));
                    log.debug("squid:" + squidIp[i] + ": " + map.get("statusCode") + " : " + urls);
                    ret.append("squid:").append(squidIp[i]).append(":").append(
                            map.get("statusCode")).append("<br/>\n");
                }
            }
        }
        // Reached only when every URL was sent; an empty list from parseUrl comes straight here.
        ret.append("<h5>").append("OK!").append("</h5>\n");
        return ret.toString();
    }

    /**
     * 根据url中参数形式，返回url列表。
     * <p>
     * 参数形式，如下：<br>
     * .../news/box[1-3].html, .../news/[3,5].html<br>
     * <li>"[]"中，使用","分割表示多个数字序号</li>
     * <li>"[]"中，使用"-"表示范围数字序号，1<=n<=m, "[n-m]"</li>
     * <li>如果序号不为数字，则不进行URL扩展</li>
     * </p>
     * 
     * @param url
     * @return
     */
    private List<String> parseUrl(String url) {

        List<String> ret = new ArrayList<String>();
        // Null or empty input gives an empty list.
        if (url == null || url.length() == 0) {
            return ret;
        }
        // Only the first '[' and the first ']' are used; without both, the URL is returned
        // unchanged as the only item.
        int pos1 = url.indexOf('[');
        int pos2 = url.indexOf(']');
        if (pos1 < 0 || pos2 < 0) {
            ret.add(url);
            return ret;
        }
        // Example: "box[1-3].html" has the token "1-3" and expands to box1.html, box2.html,
        // box3.html; "[3,5].html" has tokens "3" and "5" and gives 3.html and 5.html.
        String[] p = url.substring(pos1 + 1, pos2).split(",");
        for (int i = 0; i < p.length; i++) {
            log.debug(p[i]);
            String[] seg = p[i].split("-");
            if (seg.length == 1) {
                // A single token replaces the brackets as given, numeric or not.
                ret.add(url.replaceAll("\\[.*\\]", p[i]));
            }
            else {
                try {
                    int start = Integer.parseInt(seg[0]);
                    int end = Integer.parseInt(seg[1]);
                    for (int j = start; j <= end; j++) {
                        ret.add(url.replaceAll("\\[.*\\]", String.valueOf(j)));
                    }
                }
                catch (NumberFormatException e) {
                    // A range whose ends are not numbers, such as "[a-b]", lands here and the
                    // token "a-b" replaces the brackets as plain text.
                    e.printStackTrace();
                    ret.add(url.replaceAll("\\[.*\\]", p[i]));
                }
            }
        }
        return ret;
    }

    /**
     * 设置squid ip映射列表
     * 
     * @param map 映射Map，key为域名，value为逗号分隔的需要处理的squid IP，格式如："ip:port", 或者
     *            "ip"
     */
    public synchronized void setSquidIpMap(Map<String,String> map) {
        // Merges into the current map: keys present in map overwrite existing entries, other keys
        // are kept.
        squidIpMap.putAll(map);
    }

    /**
     * 增加Squid ip设置
     * 
     * @param host 域名
     * @param ip 如："192.168.0.1,192.168.0.2:8081"
     */
    public synchronized void addSquidIp(String host, String ip) {
        // For a known host, each new entry is appended only if it is not already there as a whole
        // item; wrapping both sides in commas keeps "a" from matching inside "ab". Example: "a,b"
        // plus "b,c" gives "a,b,c".
        String ips = squidIpMap.get(host);
        if (ips != null) {
            String[] array = ip.split(",");
            for (int i = 0; i < array.length; i++) {
                if (("," + ips + ",").indexOf("," + array[i] + ",") <= -1) {/** 整项比较 */
                    ips += "," + array[i];
                }
            }
        }
        else {
            ips = ip;
        }
        // Collapses doubled commas left by empty items in the input before storing.
        squidIpMap.put(host, ips.replace(",,", ","));/** 去掉多余的逗号 */
    }

    /**
     * 删除squid ip
     * 
     * @param host
     * @param ip
     */
    public synchronized void removeSquidIp(String host, String ip) {
        String ips = squidIpMap.get(host);
        // Returns without change when the host is unknown or ip is null.
        if (ips == null || ip == null || ip.length() < 0) {
            return;
        }
        String[] array = ip.split(",");
        for (int i = 0; i < array.length; i++) {
            /** 整项匹配，去掉重复的逗号 */
            ips = ("," + ips + ",").replace("," + array[i] + ",", ",").replace(",,", ",");
        }
        // Removing every entry leaves only commas, so the host key itself is dropped instead of
        // keeping an empty list.
        if (ips.replace(",", "").length() == 0) { /** 如果ips设置为空,则删除相关键值对 */
            squidIpMap.remove(host);
        }
        else {
            if (ips.startsWith(",")) { /** 如果ips是逗号开始或结尾时，去掉逗号 */
                ips = ips.substring(1);
            }
            if (ips.endsWith(",")) {
                ips = ips.substring(0, ips.length() - 1);
            }
            squidIpMap.put(host, ips);
        }
    }

    /**
     * 根据host返回squid IP地址列表
     * 
     * @param host
     * @return
     */
    protected String[] getSquidIp(String host) {
        // Exact key match on the host; an unknown host gives null, which both callers here treat
        // like an empty list.
        String ip = squidIpMap.get(host);
        if (ip != null) {
            return ip.split(",");
        }
        return null;
    }

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Every branch returns squidView with the same model; the parameters are echoed back and
        // squidIpMap goes in as the live map, so the page shows the mapping after any add or
        // remove.
        Map<String,Object> model = new HashMap<String,Object>();

        HttpRequestInfo reqInfo = new HttpRequestInfo(request);
        // cmd defaults to "none" and is compared ignoring case; any value not matched below is
        // sent to the servers as a cache_object command.
        String cmd = reqInfo.getParameter("cmd", "none");
        String url = reqInfo.getParameter("url", "");
        String ips = reqInfo.getParameter("ips", "");
        String host = reqInfo.getParameter("host", "");

        model.put("cmd", cmd);
        model.put("squidIpMap", squidIpMap);
        model.put("host", host);
        model.put("url", url);
        model.put("ips", ips);

        if (cmd.equalsIgnoreCase("none")) {
            return new ModelAndView(squidView, model);
        }
        else if (cmd.equalsIgnoreCase("purge")) {
            if (url.length() == 0) {
                log.error("no url");
                model.put("result",
                        "<span style='color:red'>ERROR: no url parameter</span>");
            }
            else {
                model.put("result", purgeUrl(url));
            }
            return new ModelAndView(squidView, model);
        }
        else if (cmd.equalsIgnoreCase("addIp")) {
            // Both host and ips are required; ips may hold several comma-separated entries.
            if (host.length() == 0 || ips.length() == 0) {
                log.error("addip: no host or ips");
                model.put("result",
                        "<span style='color:red'>ERROR: no host or ips parameter</span>");
            }
            else {
                addSquidIp(host, ips);
                model.put("result", "added");
            }
            return new ModelAndView(squidView, model);
        }
        else if (cmd.equalsIgnoreCase("removeIp")) {
            if (host.length() == 0 || ips.length() == 0) {
                log.error("removeIp: no host or ips");
                model.put("result",
                        "<span style='color:red'>ERROR: no host or ips parameter</span>");
            }
            else {
                removeSquidIp(host, ips);
                model.put("result", "removed");
            }
            return new ModelAndView(squidView, model);
        }
        else {
            // Fallback branch: the command text itself becomes the cache_object path, and a host
            // is needed to find the servers.
            if (host.length() == 0) {
                log.error("no host");
                model.put("result",
                        "<span style='color:red'>ERROR: no host parameter</span>");
            }
            else {
                model.put("result", getSquidInfo(host, cmd));
            }
            return new ModelAndView(squidView, model);
        }
    }

    public String getSquidView() {
        return squidView;
    }

    public void setSquidView(String squidView) {
        this.squidView = squidView;
    }

    /**
     * Returns the live map, not a copy, so changes through it skip the synchronized add and remove
     * methods.
     */
    public Map<String,String> getSquidIpMap() {
        return squidIpMap;
    }
}
