/*
 * Stand-in for the JDK's com.sun.image.codec.jpeg types, removed in JDK 7, that jcaptcha 1.0's
 * ImageCaptcha names when it serialises its image; backed by ImageIO.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
	BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException;
}
