/*
 * Answers each request by fetching a page from another HTTP server and copying its status, headers
 * and body into the response. doFilter picks the target host, Referer, User-Agent, Cookie and
 * path, builds an http URL, and passes it with the header pairs to doGetContent. doGetContent runs
 * a GET through commons-httpclient and streams the result back. The filter chain is never called,
 * so the request does not reach the servlet behind this filter.
 */
package com._21cn.framework.web.filter;

import com._21cn.framework.util.FileUtil;
import com._21cn.framework.web.HttpRequestInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * <h2>HTTP代理过滤器</h2><br>
 * <h3>功能：透明代理，将请求转发到指定host并返回其结果</h3>
 * <h3>使用方法</h3>
 * <ul>
 * <li>参数简介：<br/>
 * 目标host为defaultHost，未设置时为当前Host，不由请求参数指定<br/>
 * <em>referer<b>(可选)</b></em>=[目标referer]，默认为defaultReferer或当前referer<br/>
 * <em>cookie<b>(可选)</b></em>=[目标cookie]，默认为defaultCookie或当前cookie<br/>
 * <em>userAgent<b>(可选)</b></em>=[目标useragent]，默认为defaultUserAgent或当前useragent<br/>
 * <em>targetUrl<b>(可选)</b></em>=[目标路径]，默认为当前url，总在目标host之下<br/>
 * </li>
 * </ul>
 */
public class HttpProxyFilter implements Filter {
	protected Logger log = Logger.getLogger(this.getClass());

	protected String defaultReferer = null;

	protected String defaultHost = null;

	protected String defaultUserAgent = null;

	protected String defaultCookie = null;

	/**
	 * 初始化
	 */
	public void init(FilterConfig config) throws ServletException {
		// Each default comes from a filter init parameter; when absent it stays null and the
		// matching header of the incoming request is used instead.
		defaultReferer = config.getInitParameter("defaultReferer");
		defaultHost = config.getInitParameter("defaultHost");
		defaultUserAgent = config.getInitParameter("defaultUserAgent");
		defaultCookie = config.getInitParameter("defaultCookie");
	}

	public void destroy() {
	}

	/**
	 * HTTP请求过滤器
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpRequestInfo reqInfo=new HttpRequestInfo((HttpServletRequest) request); 
		HttpServletResponse httpResponse= (HttpServletResponse) response;
		// Precedence for Referer, User-Agent and Cookie is request parameter, then init default,
		// then incoming header; the host never comes from a request parameter.
		String referer=reqInfo.getParameter("referer",defaultReferer==null?reqInfo.getHeader("Referer"):defaultReferer);
		String host=defaultHost==null?reqInfo.getHeader("Host"):defaultHost;
		String userAgent=reqInfo.getParameter("userAgent",defaultUserAgent==null?reqInfo.getHeader("User-Agent"):defaultUserAgent);
		String cookie=reqInfo.getParameter("cookie",defaultCookie==null?reqInfo.getHeader("Cookie"):defaultCookie);
		String url=reqInfo.getParameter("targetUrl",reqInfo.getUrl());
		if(!url.startsWith("/")){
			url="/"+url;
		}
		
		// Flat name/value pairs that doGetContent reads two at a time, so the array length has to
		// stay even.
		String[] headers = new String[]{"Host",host,"Referer",referer,"User-Agent",userAgent,"Cookie",cookie};
		
		this.doGetContent("http://"+host+url,headers,httpResponse);
		// Closes the output stream after the copy, which ends the response.
		httpResponse.getOutputStream().close();
	}

	private  void doGetContent(String url, String[] headers,HttpServletResponse httpResponse) {
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(url);
		// Asks the client to follow redirects itself instead of relaying them.
		get.setFollowRedirects(true);

		int statusCode;
		Header[] responseHeaders;

		if (headers != null && headers.length > 0) {
			for (int i = 0; i < headers.length; i += 2) {
				get.setRequestHeader(headers[i], headers[i + 1]);
			}
		}

		try {
			statusCode = client.executeMethod(get);
			// A non-200 status is logged, but it is still passed on along with the headers and
			// body.
			if (statusCode != 200) {
				log.error("get failed: " + get.getStatusLine());
			}
			httpResponse.setStatus(statusCode);

			
			responseHeaders = get.getResponseHeaders();
			if(responseHeaders!=null&&responseHeaders.length>0){
				for(int i=0;i<responseHeaders.length;i++){
					// setHeader replaces any earlier value, so a header the target sends more than
					// once keeps only its last value here.
					httpResponse.setHeader(responseHeaders[i].getName(), responseHeaders[i].getValue());
				}
			}

			InputStream in = get.getResponseBodyAsStream();
			// Copies the body stream straight into the servlet response.
			FileUtil.pipeTransform(in,httpResponse.getOutputStream());
			in.close();
		} catch (Exception e) {
			// Any failure is only logged; status, headers or body already written stay as they
			// are.
			e.printStackTrace();
			log.error("get failed: " + e);
		} finally {
			// Returns the connection to the client whether or not the copy succeeded.
			get.releaseConnection();
		}
		
	}

}
