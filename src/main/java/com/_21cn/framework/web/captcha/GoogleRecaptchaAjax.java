/*
 * Replaces the parent's markup with a script-driven widget: the page loads the reCAPTCHA ajax
 * script and calls Recaptcha.create with the public key, drawing a custom-theme widget into
 * recaptcha_div and focusing the answer field. Validation, image and token behavior are inherited.
 */
package com._21cn.framework.web.captcha;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Google的验证码ajax方式
 */
public class GoogleRecaptchaAjax extends GoogleRecaptcha {
	/**
	 * Shadows the parent's logger field with one of the same type.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * 返回验证码图片<img>节点
	 * 
	 * @param request
	 * @param captchaSrc
	 * @param imgId
	 * @param imgWidth
	 * @param imgHeight
	 * @return
	 */
	public String getCaptchaHtml(HttpServletRequest request, String captchaSrc, String imgId, int imgWidth, int imgHeight) {

		StringBuilder sb = new StringBuilder();
		sb.append("<div id='recaptcha_div'><div id='recaptcha_image'></div>\n");
		sb.append("<div><a href='javascript:Recaptcha.reload()'>看不清?</a></div>");
		sb.append("</div>");

		sb.append("<script type=\"text/javascript\" src=\"http://www.google.com/recaptcha/api/js/recaptcha_ajax.js\"></script>");

		sb.append("<script type=\"text/javascript\">\r\n");

		sb.append("\tRecaptcha.create(\"").append(publicKey).append("\", 'recaptcha_div', {\r\n");
		sb.append("theme: \"custom\", callback: Recaptcha.focus_response_field });");

		sb.append("</script>\n");
		return sb.toString();

	}

}
