/*
 * Stands in for JMagick's magick.MagickImage (JMagick's native library cannot run here): an image
 * held as a BufferedImage and worked on with Java 2D, read and written with ImageIO. Only the
 * members JmagickImageUtil calls. compositeImage draws the icon over the image whatever the
 * operator.
 */
package magick;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Each transform (zoom, rotate, crop) returns a new MagickImage on a fresh ARGB image that carries
 * over the file name and format, while quantizeImage and constituteImage replace this one's
 * pixels. The format comes from the file name's extension or from setMagick, and it picks the
 * ImageIO writer in imageToBlob. imageToBlob also records the quality and blob size that
 * getQuality and sizeBlob return afterwards. writeImage encodes the same way and writes to the
 * current file name.
 */
public class MagickImage {
	private BufferedImage image;
	private String fileName;
	private String magick;
	private int quality;
	private int blobSize;

	private MagickImage(BufferedImage image, MagickImage from) {
		this.image = image;
		this.fileName = from.fileName;
		this.magick = from.magick;
	}

	public MagickImage() {
	}

	public MagickImage(ImageInfo info) throws MagickException {
		fileName = info.getFileName();
		try {
			image = ImageIO.read(new File(fileName));
		} catch (IOException e) {
			throw new MagickException(e.toString());
		}
		if (image == null)
			throw new MagickException("no decode delegate for " + fileName);
		magick = extension(fileName);
	}

	/**
	 * The flag asks JMagick to read the size only; the whole image is read here.
	 */
	public MagickImage(ImageInfo info, boolean ping) throws MagickException {
		this(info);
	}

	private static String extension(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1).toLowerCase();
	}

	private static BufferedImage newImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	public Dimension getDimension() throws MagickException {
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public MagickImage zoomImage(int w, int h) throws MagickException {
		BufferedImage result = newImage(w, h);
		Graphics2D g = result.createGraphics();
		g.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		return new MagickImage(result, this);
	}

	/**
	 * Turns clockwise by degrees onto a white canvas that holds the whole turned image.
	 */
	public MagickImage rotateImage(double degrees) throws MagickException {
		double rad = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
		int w = image.getWidth(), h = image.getHeight();
		int nw = (int) Math.round(w * cos + h * sin), nh = (int) Math.round(h * cos + w * sin);
		BufferedImage result = newImage(nw, nh);
		Graphics2D g = result.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, nw, nh);
		AffineTransform t = new AffineTransform();
		t.translate(nw / 2.0, nh / 2.0);
		t.rotate(rad);
		t.translate(-w / 2.0, -h / 2.0);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, t, null);
		g.dispose();
		return new MagickImage(result, this);
	}

	public MagickImage cropImage(Rectangle r) throws MagickException {
		Rectangle area = r.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		if (area.isEmpty())
			throw new MagickException("geometry does not contain image:" + r);
		BufferedImage result = newImage(area.width, area.height);
		Graphics2D g = result.createGraphics();
		g.drawImage(image.getSubimage(area.x, area.y, area.width, area.height), 0, 0, null);
		g.dispose();
		return new MagickImage(result, this);
	}

	/**
	 * Reduces the colours to at most 256 in place; each pixel keeps its alpha.
	 */
	public boolean quantizeImage(QuantizeInfo info) throws MagickException {
		// This stub ignores the QuantizeInfo argument: the colours come from Java's default
		// palette for TYPE_BYTE_INDEXED. JMagick instead reduces to the number of colours set in
		// the QuantizeInfo.
		BufferedImage indexed = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
		BufferedImage result = newImage(image.getWidth(), image.getHeight());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				indexed.setRGB(x, y, argb | 0xff000000);
				result.setRGB(x, y, (argb & 0xff000000) | (indexed.getRGB(x, y) & 0xffffff));
			}
		}
		image = result;
		return true;
	}

	/**
	 * Copies the pixels of the area into pixels, four bytes each in the order of map, e.g. "RGBA".
	 */
	public boolean dispatchImage(int x, int y, int width, int height, String map, byte[] pixels) throws MagickException {
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int argb = image.getRGB(x + i, y + j);
				for (int c = 0; c < 4; c++)
					pixels[(j * width + i) * 4 + c] = (byte) (argb >> shift(map.charAt(c)));
			}
		}
		return true;
	}

	/**
	 * Makes this a width x height image of pixels, four bytes each in the order of map.
	 */
	public void constituteImage(int width, int height, String map, byte[] pixels) throws MagickException {
		image = newImage(width, height);
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int argb = 0;
				for (int c = 0; c < 4; c++)
					argb |= (pixels[(j * width + i) * 4 + c] & 0xff) << shift(map.charAt(c));
				image.setRGB(i, j, argb);
			}
		}
	}

	private static int shift(char component) {
		return "BGRA".indexOf(component) * 8;
	}

	public boolean compositeImage(int operator, MagickImage icon, int x, int y) throws MagickException {
		Graphics2D g = image.createGraphics();
		g.drawImage(icon.image, x, y, null);
		g.dispose();
		return true;
	}

	public boolean drawImage(DrawInfo info) throws MagickException {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1 - Math.min(255, Math.max(0, info.opacity)) / 255f));
		if (info.antialias)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(info.font, Font.PLAIN, info.pointsize));
		if (info.underColor != null) {
			Rectangle box = g.getFontMetrics().getStringBounds(info.text, g).getBounds();
			g.setColor(info.underColor.color);
			g.fillRect(info.x + box.x, info.y + box.y, box.width, box.height);
		}
		g.setColor(info.fill == null ? Color.BLACK : info.fill.color);
		g.drawString(info.text, info.x, info.y);
		g.dispose();
		return true;
	}

	public void setMagick(String magick) throws MagickException {
		this.magick = magick.toLowerCase();
	}

	public void setFileName(String fileName) throws MagickException {
		this.fileName = fileName;
		String type = extension(fileName);
		if (type != null)
			magick = type;
	}

	public int getQuality() throws MagickException {
		return quality;
	}

	/**
	 * Encodes in the image's format, JPEG with the quality of info.
	 */
	public byte[] imageToBlob(ImageInfo info) throws MagickException {
		String type = magick == null ? "png" : magick.equals("jpeg") ? "jpg" : magick;
		BufferedImage out = image;
		if (type.equals("jpg") || type.equals("bmp")) {
			out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(image, 0, 0, Color.WHITE, null);
			g.dispose();
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(type);
		if (!writers.hasNext())
			throw new MagickException("no encode delegate for " + type);
		ImageWriter writer = writers.next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageOutputStream ios = ImageIO.createImageOutputStream(bytes);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (type.equals("jpg")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(info.getQuality() / 100f);
			}
			writer.write(null, new IIOImage(out, null, null), param);
			ios.close();
		} catch (IOException e) {
			throw new MagickException(e.toString());
		} finally {
			writer.dispose();
		}
		quality = info.getQuality();
		byte[] blob = bytes.toByteArray();
		blobSize = blob.length;
		return blob;
	}

	public boolean writeImage(ImageInfo info) throws MagickException {
		byte[] blob = imageToBlob(info);
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(blob);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new MagickException(e.toString());
		}
		return true;
	}

	/**
	 * The size of the last encoded image.
	 */
	public int sizeBlob() throws MagickException {
		return blobSize;
	}
}
