/*
 * Adapts form-encoded POST bodies to HttpClientUtil's name/value array, using UTF-8 both ways.
 */
package com._21cn.framework.web.captcha.google.recaptcha;

import com._21cn.framework.web.util.HttpClientUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * HttpLoader over HttpClientUtil; postData is form-encoded ("a=1&amp;b=2").
 */
public class SimpleHttpLoader implements HttpLoader {
	public String httpPost(String url, String postData) {
		// Decodes the pairs into alternating slots: "a=1&b=x%3D" gives [a, 1, b, x=]. Splitting
		// with a limit of 2 keeps any later '=' in the value, and a pair without '=' gets an empty
		// value.
		String[] pairs = postData.split("&");
		String[] params = new String[pairs.length * 2];
		try {
			for (int i = 0; i < pairs.length; i++) {
				String[] nameValue = pairs[i].split("=", 2);
				params[2 * i] = URLDecoder.decode(nameValue[0], "UTF-8");
				params[2 * i + 1] = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "";
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return HttpClientUtil.getPostResponse(url, params, "UTF-8");
	}

	public String httpGet(String url) {
		return HttpClientUtil.getGetResponse(url, "UTF-8");
	}
}
