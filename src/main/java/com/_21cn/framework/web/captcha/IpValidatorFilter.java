/*
 * Servlet filter that passes each request's client IP through an IpDynamicValidator bean taken
 * from Spring. A rejected IP is logged with the URL and redirected to denyUrl without reaching the
 * rest of the chain; with no validator, every request passes.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.web.HttpRequestInfo;
import com._21cn.framework.web.filter.SpringWebContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ip认证过滤器,不在白名单，且黑名单符合,如果IP请求过高，则会跳转到denyUrl
 */
public class IpValidatorFilter implements Filter {
	private static Logger log = Logger.getLogger(IpValidatorFilter.class);

	private IpDynamicValidator ipDynamicValidator = null;
	private String denyUrl = "/error/ipDenied.html";

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		HttpRequestInfo reqInfo = new HttpRequestInfo(request);

		String userIp = reqInfo.getUserIp();

		// IP认证
		if (ipDynamicValidator != null) {
			// The IP is passed as both the item and the value to the validator.
			if (!ipDynamicValidator.challenge(userIp)) {
				log.warn(userIp + ": is deny: " + reqInfo.getFullUrl());
				response.sendRedirect(denyUrl);
				return;
			}
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {

		// The bean name defaults to ipDynamicValidator, and denyUrl keeps its default unless the
		// denyUrl init parameter is set.
		String value = filterConfig.getInitParameter("ipDynamicValidator");

		if (value == null) {
			value = "ipDynamicValidator";
		}

		// The cast throws ClassCastException if the bean is of another type.
		this.ipDynamicValidator = (IpDynamicValidator) SpringWebContext.getSpringBean(value);

		value = filterConfig.getInitParameter("denyUrl");

		if (value != null) {
			this.denyUrl = value;
		}

		log.debug("IpValidatorFilter filter inited");

	}
}
