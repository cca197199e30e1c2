/*
 * Stand-in for jcaptcha 1.0's com.octo.captcha.image.gimpy.Gimpy, which keeps its answer private:
 * the same captcha, made by GimpyFactory, with the getResponse() that TokenGimpyCaptchaService
 * calls to store the answer under its token. Written from its callers.
 */
package com.octo.captcha.image.gimpy;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import com.octo.captcha.image.ImageCaptcha;

public class Gimpy extends ImageCaptcha implements Serializable {
	private static final long serialVersionUID = 1L;
	private String response;

	Gimpy(String question, BufferedImage challenge, String response) {
		super(question, challenge);
		this.response = response;
	}

	public final Boolean validateResponse(Object response) {
		return Boolean.valueOf(response instanceof String && this.response.equals(response));
	}

	public String getResponse() {
		return response;
	}
}
