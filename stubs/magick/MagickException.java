/*
 * Stands in for JMagick's magick.MagickException (JMagick's native library cannot run here).
 */
package magick;

public class MagickException extends Exception {
	private static final long serialVersionUID = 1L;

	public MagickException(String message) {
		super(message);
	}
}
