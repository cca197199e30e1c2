/*
 * Sets response headers that either forbid caching or allow it for a set number of seconds.
 */
package com._21cn.framework.web;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * 设置缓存相关的响应头
 */
public class HttpResponseUtil {

	public static void setNoCacheHeader(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * Lets clients and proxies keep the response for expireSeconds from now.
	 */
	public static void setCacheHeader(HttpServletResponse response, int expireSeconds, Date now) {
		response.setHeader("Cache-Control", "max-age=" + expireSeconds);
		response.setDateHeader("Last-Modified", now.getTime());
		// The long literal makes the product long, so 3600 gives now plus 3,600,000 ms with no int
		// overflow for large spans.
		response.setDateHeader("Expires", now.getTime() + expireSeconds * 1000L);
	}
}
