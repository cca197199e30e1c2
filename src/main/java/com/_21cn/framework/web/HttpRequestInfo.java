package com._21cn.framework.web;

import javax.servlet.http.HttpServletRequest;

import com._21cn.framework.util.StringUtil;

/**
 * 请求信息: the request's parameters and headers with defaults, and the user's address.
 */
public class HttpRequestInfo {

	private final HttpServletRequest request;

	public HttpRequestInfo(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * def when the parameter is absent or empty.
	 */
	public String getParameter(String name, String def) {
		String value = request.getParameter(name);
		return StringUtil.isEmpty(value) ? def : value;
	}

	/**
	 * def when the parameter is absent or not a number.
	 */
	public int getIntParameter(String name, int def) {
		try {
			return Integer.parseInt(request.getParameter(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public String getHeader(String name, String def) {
		String value = request.getHeader(name);
		return StringUtil.isEmpty(value) ? def : value;
	}

	/**
	 * The first address of X-Forwarded-For, set by a proxy such as squid in front, else
	 * X-Real-IP, else the address the request came from.
	 */
	public String getUserIp() {
		String ip = getHeader("X-Forwarded-For", getHeader("X-Real-IP", request.getRemoteAddr()));
		return ip.split(",")[0].trim();
	}

	/**
	 * The path with the query string, relative to the host.
	 */
	public String getUrl() {
		return withQuery(request.getRequestURI());
	}

	public String getFullUrl() {
		return withQuery(request.getRequestURL().toString());
	}

	private String withQuery(String url) {
		String query = request.getQueryString();
		return StringUtil.isEmpty(query) ? url : url + "?" + query;
	}
}
