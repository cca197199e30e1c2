/*
 * Stand-in for the JDK's com.sun.image.codec.jpeg types, removed in JDK 7, that jcaptcha 1.0's
 * ImageCaptcha names when it serialises its image; backed by ImageIO.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
