package com._21cn.framework.web.captcha;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;

/**
 * 验证码接口服务
 */
public interface CaptchaService {

	/**
	 * 返回验证码的html片段
	 * 
	 * @param request
	 * @param captchaSrc
	 * @param imgId
	 * @param imgWidth
	 * @param imgHeight
	 * @return
	 */
	public String getCaptchaHtml(HttpServletRequest request, String captchaSrc, String imgId, int imgWidth, int imgHeight);

	/**
	 * 检验用户输入的验证码是否与图片对应
	 * 
	 * @param request
	 * @param userResponse
	 * @return
	 */
	public boolean validateResponse(HttpServletRequest request, String userResponse);

	/**
	 * 返回图片
	 * 
	 * @param request
	 * @return
	 */
	public BufferedImage getCaptchaChallenge(HttpServletRequest request);

	/**
	 * 返回图片对应的token
	 * 
	 * @param request
	 * @return
	 */
	public String getToken(HttpServletRequest request);

}
