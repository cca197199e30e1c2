/*
 * Builds ReCaptchaImpl instances from the given public and private keys and noscript flag. The two
 * factory methods differ only in whether the server base address uses http or https.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

public class ReCaptchaFactory
{
  public static ReCaptcha newReCaptcha(String publicKey, String privateKey, boolean includeNoscript)
  {
    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    reCaptcha.setIncludeNoscript(includeNoscript);
    reCaptcha.setPrivateKey(privateKey);
    reCaptcha.setPublicKey(publicKey);
    // Plain-http endpoint; newSecureReCaptcha below is identical except for this address.
    reCaptcha.setRecaptchaServer("http://www.google.com/recaptcha/api");
    return reCaptcha;
  }

  public static ReCaptcha newSecureReCaptcha(String publicKey, String privateKey, boolean includeNoscript)
  {
    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    reCaptcha.setIncludeNoscript(includeNoscript);
    reCaptcha.setPrivateKey(privateKey);
    reCaptcha.setPublicKey(publicKey);
    reCaptcha.setRecaptchaServer("https://www.google.com/recaptcha/api");
    return reCaptcha;
  }
}
