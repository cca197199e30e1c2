/*
 * Stands in for JMagick's magick.ImageInfo: the file to read and the output quality.
 */
package magick;

public class ImageInfo {
	private String fileName;
	private int quality = 75;

	public ImageInfo() {
	}

	public ImageInfo(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}
}
