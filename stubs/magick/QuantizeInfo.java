/*
 * Stands in for JMagick's magick.QuantizeInfo: how many colours MagickImage.quantizeImage keeps.
 * The colour space and tree depth are taken and not used.
 */
package magick;

public class QuantizeInfo {
	int numberColors = 256;

	public void setColorspace(int colorspace) {
	}

	public void setNumberColors(int numberColors) {
		this.numberColors = numberColors;
	}

	public void setTreeDepth(int treeDepth) {
	}
}
