/*
 * Abstracts sending an HTTP POST with body data or an HTTP GET, each returning a string.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

public interface HttpLoader
{
  public String httpPost(String url, String postData);

  public String httpGet(String url);
}
