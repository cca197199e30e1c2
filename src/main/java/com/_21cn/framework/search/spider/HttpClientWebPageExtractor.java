/*
 * Fetches pages over HTTP with Apache HttpClient and hands the HTML to the parsing step inherited
 * from HtmlParserWebPageExtractor. initHttpClient must be called before getContent or extract,
 * because both use the httpClient field it sets, and destroy shuts down that client's connection
 * manager. getContent decides how to decode the response body from its Content-Type charset.
 * extract strips line breaks and script blocks before parsing. test only prints how a few regular
 * expressions rewrite a sample HTML string.
 */
package com._21cn.framework.search.spider;

import com._21cn.framework.search.WebPage;
import com._21cn.framework.search.WebPageExtractor;
import com._21cn.framework.util.StringUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Parser;
import org.htmlparser.util.ParserException;

public class HttpClientWebPageExtractor extends HtmlParserWebPageExtractor
	implements WebPageExtractor {

    private HttpClient httpClient = null;

    @SuppressWarnings("deprecation")
    public HttpClient initHttpClient(int maxConnectionNumber) {
	if (this.httpClient != null) {
	    return this.httpClient;
	}

	// 创建 HttpClient 对象，初始化环境。
	if (maxConnectionNumber <= 1) {
	    this.httpClient = new DefaultHttpClient();
	    return this.httpClient;
	}

	HttpParams params = new BasicHttpParams();

	ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnectionNumber);
	ConnManagerParams.setMaxTotalConnections(params, maxConnectionNumber);
	ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

	// Only the http scheme on port 80 is registered with the pooled manager.
	SchemeRegistry schemeRegistry = new SchemeRegistry();
	schemeRegistry.register(new Scheme("http", PlainSocketFactory
		.getSocketFactory(), 80));

	ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
		schemeRegistry);

	this.httpClient = new DefaultHttpClient(cm, params);
	return this.httpClient;
    }

    /**
     * 读取 HTTP 资源，获取字符串形式内容。
     * 
     * @param url
     *            HTTP 资源 URL
     * @return 资源的字符串形式内容
     * @throws java.io.IOException
     */
    public String getContent(String url) throws IOException {
	return this.getContent(url, null);
    }

    /**
     * 读取 HTTP 资源，获取字符串形式内容。
     * 
     * @param url
     *            HTTP 资源 URL
     * @param encoding
     *            返回字符串编码方式 <optional>
     * @return 资源的字符串形式内容
     * @throws java.io.IOException
     */
    public String getContent(String url, String encoding) throws IOException {
	HttpGet httpget = new HttpGet(url);
	// no-cache asks caches along the way to return a fresh copy.
	httpget.setHeader("Cache-Control", "no-cache");
	HttpResponse response = this.httpClient.execute(httpget);
	HttpEntity entity = response.getEntity();
	if (entity != null) {
	    // An explicit encoding takes precedence over the Content-Type header.
	    if (!StringUtil.isEmpty(encoding)) {
		return EntityUtils.toString(entity, encoding);
	    } else {
		// Example: "text/html; charset=GBK" lowercases to "text/html; charset=gbk". Splitting on
		// "charset" gives "text/html; " and "=gbk", and splitting that on "=" gives "" and "gbk".
		// If there is no Content-Type, no charset, or nothing after it, the body is read as GBK.
		String type = entity.getContentType() == null ? "" : entity.getContentType().getValue().toLowerCase();
		String[] temp = type.split("charset");
		if (temp.length == 1) {
		    return EntityUtils.toString(entity, "GBK");
		}
		temp = temp[1].split("=");
		if (temp.length == 1) {
		    return EntityUtils.toString(entity, "GBK");
		}

		String charset = temp[1].trim();

		// For ISO-8859-1, the body is read with EntityUtils.toString's own charset handling and
		// then passed through StringUtil.iso2gbk.
		if (charset.equalsIgnoreCase("iso-8859-1")
			|| charset.equalsIgnoreCase("iso8859_1")) {
		    return StringUtil.iso2gbk(EntityUtils.toString(entity));
		}
		// Other charsets are passed to EntityUtils untrimmed, exactly as taken from the header
		// split.
		return EntityUtils.toString(entity, temp[1]);
	    }
	}
	// A response without an entity yields an empty string rather than null.
	return "";
    }

    @Override
    public void destroy() {
	// The null check lets destroy run on an extractor whose client was never initialised.
	if (this.httpClient != null) {
	    // 关闭连接。
	    this.httpClient.getConnectionManager().shutdown();
	}
    }

    @Override
    public WebPage extract(String docUrl) {
	WebPage p = new WebPage();
	p.setUrl(docUrl);

	try {
	    // Unlike the parent class, the HTML comes from getContent, so the charset chosen there
	    // applies instead of a fixed GBK.
	    Parser parser = new Parser();
	    String content = this.getContent(docUrl);
	    // Line breaks are removed first because . in the script pattern does not match line
	    // terminators, so a script spanning several lines would otherwise survive. The pattern is
	    // lazy and case-sensitive, so each lowercase script element is removed up to its own
	    // closing tag.
	    content = content.replace("\n", "").replace("\r", "").replaceAll(
		    "<script[^>]*?>.*?</script>", "");
	    parser.setInputHTML(content);
	    extract(p, parser);
	} catch (ParserException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return p;
    }

    public static void main(String[] args) {
	test();
    }

    public static void test() {
	// Sample markup with meta tags and a multi-line script block, used to exercise the patterns
	// below.
	String text = "<html><head><meta http-equiv=\"Content-Language\" content=\"zh-cn\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><meta name=\"description\" content=\"\"><meta name=\"keywords\" content=\"全部,\"><title>全部 | Portal图集</title><li>·<script>\n" +
		"if(typeof wenzilian_need_block=='undefined'){var wenzilian_need_block=(function(){var ad_block_list=[\"1,021,\",\"1,015,\",\"1,030,017\",\"1,030,012\"];var getCookie=function(name){var arr=document.cookie.match(new RegExp(\"(^| )\"+name+\"=([^;]*)(;|$)\"));if(arr!=null)return unescape(arr[2]);return null};var arr_indexOf=function(arr,o){if(arr.indexOf){return arr.indexOf(o)}for(var i=0;i<arr.length;i++){if(arr[i]===o){return i}}return-1};var fn_need_block=function(){var ac=getCookie('ac');if(!ac){return false}if(arr_indexOf(ad_block_list,ac)==-1){return false}return true};return fn_need_block()})();var str_format=function(s,config,reserve){return s.replace(/\\{([^}]*)\\}/g,(typeof config=='object')?function(m,i){var ret=config[i];return ret==null&&reserve?m:ret}:config)}}\n" +
		"document.write(str_format('<a href=\"{clickurl}\" target=\"_blank\">{inner}</a>', {\n" +
		"clickurl: wenzilian_need_block? 'http://adsclick.qq.com/adsclick?oid=1158433&loc=News_F_Width2_text1&url=http://www.3158.cn/?site=qqny1': 'http://adsclick.qq.com/adsclick?oid=1158433&loc=News_F_Width2_text1&url=http://www.3158.cn/?site=qqny1', \n" +
		"inner: wenzilian_need_block? '1000元当老板': '1000元当老板'\n" +
		"}));\n" +
		"//<!--\"http://adsview.qq.com/adsview?c=news&l=News_F_Width2_text1&log=off\"-->\r\n" +
		"</script><!--[if !IE]>|xGv00|98d2008220a937c7c1710d937af8462e<![endif]--></li>";
	Pattern p2 = Pattern
		.compile("<meta http-equiv=\"content-type\" content=\"text/html; charset=gb.*?\">");
	// Prints the text with every gb2312, gbk or gb18300 token removed.
	System.out.println(text.replaceAll("gb(2312|k|18300)", ""));
	// The text is lowercased before matching because the pattern is written in lowercase; this
	// prints the text with the GB content-type meta tag removed.
	System.out.println(p2.matcher(text.toLowerCase()).replaceAll(""));

	// Follows the same order as extract: strip line breaks, then remove script elements. The
	// groups are non-capturing and the body is lazy, so each match stops at the first closing tag.
	text = text.replace("\n", "").replace("\r", "");
	Pattern p3 = Pattern.compile("(?:<script[^>]*?>)(.*?)(?:</script>)");
	String ret = p3.matcher(text).replaceAll("");
	System.out.println(ret);

    }
}
