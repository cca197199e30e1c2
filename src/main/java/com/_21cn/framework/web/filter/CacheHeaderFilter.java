/*
 * Sets caching headers on every response before passing it down the chain: with a positive
 * expireSeconds the response is marked cacheable for that long from now, otherwise no-cache
 * headers are sent.
 */
package com._21cn.framework.web.filter;

import com._21cn.framework.util.StringUtil;
import com._21cn.framework.web.HttpResponseUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * <h2>对Http结果的Cache过滤器</h2>
 * <ul>
 * <li>可以指定expire时间</li>
 * <li>如果expire时间<=0时会放入对应的NoCache协议头</li>
 * </ul>
 * 
 */
public class CacheHeaderFilter implements Filter {

    protected int expireSeconds = 0;

    public void init(FilterConfig config) throws ServletException {
        try {
            String temp = config.getInitParameter("expireSeconds");
            // expireSeconds is read first, with expires as a fallback name; an unparsable value is
            // ignored and leaves 0, which means no-cache.
            if (StringUtil.isEmpty(temp)) {
                temp = config.getInitParameter("expires");
            }
            if (!StringUtil.isEmpty(temp)) {
                expireSeconds = Integer.parseInt(temp);
            }
        }
        catch (Exception e) {
            ;
        }
    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Headers are set before the chain runs, while the response is not yet committed; e.g.
        // expireSeconds 600 calls setCacheHeader with 600 and the current time.
        if (expireSeconds <= 0) {
            HttpResponseUtil.setNoCacheHeader((HttpServletResponse) response);
        }
        else {
            HttpResponseUtil.setCacheHeader((HttpServletResponse) response, expireSeconds,
                    new Date());
        }

        chain.doFilter(request, response);
    }

}
