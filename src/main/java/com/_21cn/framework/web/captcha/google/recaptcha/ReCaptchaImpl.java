/*
 * Renders the reCAPTCHA script and an optional noscript form, and checks a user's answer by
 * posting it to the server's verify endpoint through an HttpLoader. Both depend on the keys and
 * server address being set beforehand. Options become a JavaScript RecaptchaOptions object written
 * ahead of the challenge script.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * reCAPTCHA widget HTML and answer check. The server address comes from setRecaptchaServer, by
 * default from the system property recaptcha.server (the Google address when unset).
 */
public class ReCaptchaImpl implements ReCaptcha {
	public static final String PROPERTY_THEME = "theme";
	public static final String PROPERTY_TABINDEX = "tabindex";

	private String privateKey;
	private String publicKey;
	private String recaptchaServer = System.getProperty("recaptcha.server", "http://www.google.com/recaptcha/api");
	private boolean includeNoscript = false;
	private HttpLoader httpLoader = new SimpleHttpLoader();

	/**
	 * Posts the answer to {server}/verify; the reply is "true", or "false" and the error on the
	 * next line.
	 */
	public ReCaptchaResponse checkAnswer(String remoteAddr, String challenge, String response) {
		// Each value is URL-encoded as UTF-8, and a null key or address becomes an empty value.
		String postParameters = "privatekey=" + encode(privateKey) + "&remoteip=" + encode(remoteAddr)
				+ "&challenge=" + encode(challenge) + "&response=" + encode(response);
		String message = httpLoader.httpPost(recaptchaServer + "/verify", postParameters);
		if (message == null) {
			return new ReCaptchaResponse(false, "Null read from server.");
		}
		// For example, "false\nincorrect-captcha-sol" gives lines[0] "false" and the error
		// "incorrect-captcha-sol".
		String[] lines = message.split("\r?\n");
		if ("true".equals(lines[0].trim())) {
			return new ReCaptchaResponse(true, null);
		}
		// A one-line reply other than true puts the whole reply into the error text.
		return new ReCaptchaResponse(false, lines.length > 1 ? lines[1] : "No answer returned from recaptcha: " + message);
	}

	public String createRecaptchaHtml(String errorMessage, Properties options) {
		// It is written as &amp; because the error goes inside an HTML src attribute.
		String errorPart = errorMessage == null ? "" : "&amp;error=" + encode(errorMessage);
		StringBuilder message = new StringBuilder();
		if (options != null && !options.isEmpty()) {
			message.append("<script type=\"text/javascript\">\r\nvar RecaptchaOptions = {");
			String separator = "";
			// Entries come out as name:'value' joined by commas; for example, theme red and
			// tabindex 3 give {theme:'red',tabindex:'3'}, in whatever order the property set
			// yields.
			for (String name : options.stringPropertyNames()) {
				message.append(separator).append(name).append(":'").append(options.getProperty(name)).append("'");
				separator = ",";
			}
			message.append("};\r\n</script>\r\n");
		}
		message.append("<script type=\"text/javascript\" src=\"").append(recaptchaServer).append("/challenge?k=")
				.append(publicKey).append(errorPart).append("\"></script>\r\n");
		if (includeNoscript) {
			// The noscript fallback posts the challenge typed into the textarea, with the response
			// field fixed to manual_challenge.
			message.append("<noscript>\r\n<iframe src=\"").append(recaptchaServer).append("/noscript?k=")
					.append(publicKey).append(errorPart).append("\" height=\"300\" width=\"500\" frameborder=\"0\"></iframe><br>\r\n")
					.append("<textarea name=\"recaptcha_challenge_field\" rows=\"3\" cols=\"40\"></textarea>\r\n")
					.append("<input type=\"hidden\" name=\"recaptcha_response_field\" value=\"manual_challenge\">\r\n")
					.append("</noscript>");
		}
		return message.toString();
	}

	public String createRecaptchaHtml(String errorMessage, String theme, Integer tabindex) {
		Properties options = new Properties();
		// With both theme and tabindex null, the options stay empty and no options script is
		// written.
		if (theme != null) {
			options.setProperty(PROPERTY_THEME, theme);
		}
		if (tabindex != null) {
			options.setProperty(PROPERTY_TABINDEX, String.valueOf(tabindex));
		}
		return createRecaptchaHtml(errorMessage, options);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this only rewraps a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setRecaptchaServer(String recaptchaServer) {
		this.recaptchaServer = recaptchaServer;
	}

	public void setIncludeNoscript(boolean includeNoscript) {
		this.includeNoscript = includeNoscript;
	}
}
