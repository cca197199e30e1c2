/*
 * Serves captcha images as PNG. init chooses a service from the captchaService init parameter or
 * the helper's default, and each request may name another service through the service parameter
 * for that request only.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.util.StringUtil;
import com._21cn.framework.web.HttpRequestInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 生成验证码图片servlet
 */
public class ImageCaptchaServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ImageCaptchaServlet.class);
	private CaptchaService captchaService = null;

	public void init(ServletConfig servletConfig) throws ServletException {
		String serviceName = servletConfig.getInitParameter("captchaService");

		if (!StringUtil.isEmpty(serviceName)) {
			captchaService = CaptchaServiceHelper.getCaptchaService(serviceName);
		} else {
			captchaService = CaptchaServiceHelper.getDefaultInstance();
		}

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Headers are set before the output stream is obtained and written; they keep browsers
		// from reusing an earlier image.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("image/png");

		HttpRequestInfo reqInfo = new HttpRequestInfo(request);
		String serviceName = reqInfo.getParameter("service");

		// 请求指定的服务只用于本次请求
		CaptchaService service = captchaService;
		if (!StringUtil.isEmpty(serviceName)) {
			CaptchaService temp = CaptchaServiceHelper.getCaptchaService(serviceName);
			// A name that cannot be resolved keeps the servlet's configured service.
			if (temp != null) {
				service = temp;
			}
		}

		ServletOutputStream out = response.getOutputStream();
		try {
			// Any failure, including ImageIO.write rejecting a null image, is logged with the
			// client IP, and the stream is still closed.
			BufferedImage challenge = service.getCaptchaChallenge(request);
			ImageIO.write(challenge, "png", out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("error:" + e + ", ip:" + reqInfo.getUserIp());
		} finally {
			out.close();
		}

	}

	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(httpServletRequest, httpServletResponse);
	}

}
