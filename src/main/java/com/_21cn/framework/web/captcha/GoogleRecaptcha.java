/*
 * Adapts the reCAPTCHA service to CaptchaService. getCaptchaHtml emits a custom-theme widget, and
 * validateResponse sends the user's answer, the challenge field and the client IP to the service
 * for checking. The image method returns a stored image field and the token method returns the
 * public key.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.web.HttpRequestInfo;
import com._21cn.framework.web.captcha.google.recaptcha.ReCaptcha;
import com._21cn.framework.web.captcha.google.recaptcha.ReCaptchaFactory;
import com._21cn.framework.web.captcha.google.recaptcha.ReCaptchaImpl;
import com._21cn.framework.web.captcha.google.recaptcha.ReCaptchaResponse;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Google的验证码使用
 */
public class GoogleRecaptcha implements CaptchaService {
	protected Logger log = Logger.getLogger(this.getClass());

	protected static final String publicKey = "YOUR_RECAPTCHA_PUBLIC_KEY";
	protected static final String privateKey = "YOUR_RECAPTCHA_PRIVATE_KEY";

	private BufferedImage defaultImg = null;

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

		// The request, source, id and size arguments are ignored; the markup depends only on the
		// fixed keys.
		ReCaptcha c = ReCaptchaFactory.newReCaptcha(publicKey, privateKey, false);
		StringBuilder sb = new StringBuilder();

		sb.append("<div id='recaptcha_image'></div>\n");
		sb.append("<div><a href='javascript:Recaptcha.reload()'>看不清?</a></div>");
		// The container div and the reload link are placed before the generated widget markup for
		// the custom theme.
		sb.append(c.createRecaptchaHtml(null, "custom", 0));
		return sb.toString();

	}

	/**
	 * 校验用户输入的验证码
	 * 
	 * @param request
	 * @param userResponse
	 * @return
	 */
	public boolean validateResponse(HttpServletRequest request, String userResponse) {
		HttpRequestInfo reqInfo = new HttpRequestInfo(request);

		// A null answer is read from the recaptcha_response_field parameter instead, defaulting to
		// an empty string.
		if (userResponse == null) {
			userResponse = reqInfo.getParameter("recaptcha_response_field", "");
		}

		String remoteAddr = reqInfo.getUserIp();
		ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
		reCaptcha.setPrivateKey(privateKey);

		String challenge = reqInfo.getParameter("recaptcha_challenge_field", "");
		// A new checker is built on each call; a failed check logs the service's error message
		// before false is returned.
		ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, userResponse);

		if (!reCaptchaResponse.isValid()) {
			log.warn("validateResponse error:" + reCaptchaResponse.getErrorMessage());
		}

		return reCaptchaResponse.isValid();

	}

	/**
	 * 返回验证码图片对象
	 * 
	 * @param request
	 * @return
	 */
	public BufferedImage getCaptchaChallenge(HttpServletRequest request) {
		return defaultImg;
	}

	/**
	 * 返回验证码标识token
	 * 
	 * @param request
	 * @return
	 */
	public String getToken(HttpServletRequest request) {
		return publicKey;
	}

}
