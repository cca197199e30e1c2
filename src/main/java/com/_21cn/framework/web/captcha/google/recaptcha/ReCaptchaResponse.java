/*
 * Holds whether the reCAPTCHA server accepted an answer and, if not, why.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

/**
 * The reCAPTCHA server's verdict on one answer.
 */
public class ReCaptchaResponse {
	private boolean valid;
	private String errorMessage;

	/**
	 * errorMessage is null for a valid answer.
	 */
	protected ReCaptchaResponse(boolean valid, String errorMessage) {
		this.valid = valid;
		this.errorMessage = errorMessage;
	}

	public boolean isValid() {
		return valid;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
