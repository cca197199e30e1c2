package com._21cn.framework.web.captcha.google.recaptcha;

/**
 * Transport contract for HTTP calls; each method returns the response as a String.
 */
public abstract interface HttpLoader
{
  public abstract String httpPost(String url, String postData);

  public abstract String httpGet(String url);
}
