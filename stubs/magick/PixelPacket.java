/*
 * Stands in for JMagick's magick.PixelPacket: a colour looked up by name ("red") or "#RRGGBB".
 */
package magick;

import java.awt.Color;

public class PixelPacket {
	final Color color;

	private PixelPacket(Color color) {
		this.color = color;
	}

	public static PixelPacket queryColorDatabase(String name) throws MagickException {
		try {
			if (name.startsWith("#"))
				return new PixelPacket(Color.decode(name));
			return new PixelPacket((Color) Color.class.getField(name.toLowerCase()).get(null));
		} catch (Exception e) {
			throw new MagickException("unknown color:" + name);
		}
	}
}
