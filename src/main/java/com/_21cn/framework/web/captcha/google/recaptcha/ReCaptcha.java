/*
 * Renders a reCAPTCHA widget as HTML, configured either by Properties or by theme and tab index,
 * and checks a user's answer with the remote address.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

import java.util.Properties;

public interface ReCaptcha
{
  public String createRecaptchaHtml(String errorResponse, Properties options);

  public String createRecaptchaHtml(String errorResponse, String theme, Integer tabindex);

  public ReCaptchaResponse checkAnswer(String remoteAddress, String challenge, String response);
}
