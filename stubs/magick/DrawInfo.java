/*
 * Stands in for JMagick's magick.DrawInfo: the text, font and colours MagickImage.drawImage uses.
 * The geometry "+x+y" is the bottom left of the text; opacity runs from 0 (opaque) to 255.
 */
package magick;

public class DrawInfo {
	PixelPacket fill;
	PixelPacket underColor;
	int opacity;
	int pointsize = 12;
	String font;
	boolean antialias;
	String text;
	int x;
	int y;

	public DrawInfo(ImageInfo info) {
	}

	public void setFill(PixelPacket fill) {
		this.fill = fill;
	}

	public void setUnderColor(PixelPacket underColor) {
		this.underColor = underColor;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void setPointsize(int pointsize) {
		this.pointsize = pointsize;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setTextAntialias(boolean antialias) {
		this.antialias = antialias;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setGeometry(String geometry) {
		String[] xy = geometry.substring(1).split("[+-]");
		x = Integer.parseInt(xy[0]);
		y = Integer.parseInt(xy[1]);
	}
}
