package com._21cn.framework.util.image;

import org.im4java.core.Info;
import org.im4java.core.InfoException;

/**
 * Width, height, format and class of an image, read by im4java's identify command. im4java picks
 * GraphicsMagick or ImageMagick by its system property im4java.useGM.
 */
public class IMImageInfo extends Info {

	/**
	 * @param basic true reads only the basic facts
	 * @param useGM the tool the caller works with
	 */
	public IMImageInfo(String path, boolean basic, boolean useGM) throws InfoException {
		super(path, basic);
	}
}
