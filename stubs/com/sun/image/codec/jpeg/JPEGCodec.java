/*
 * Stand-in for the JDK's com.sun.image.codec.jpeg types, removed in JDK 7, that jcaptcha 1.0's
 * ImageCaptcha names when it serialises its image; backed by ImageIO.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				if (!ImageIO.write(image, "jpeg", out)) {
					throw new ImageFormatException("no JPEG writer for this image");
				}
			}
		};
	}

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				BufferedImage image = ImageIO.read(in);
				if (image == null) {
					throw new ImageFormatException("not a JPEG image");
				}
				return image;
			}
		};
	}
}
