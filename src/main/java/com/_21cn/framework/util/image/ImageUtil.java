package com._21cn.framework.util.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com._21cn.framework.util.FileUtil;
import com.mortennobel.imagescaling.MultiStepRescaleOp;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

/**
 * 纯 Java 图片缩放与尺寸计算
 */
public class ImageUtil {

	/** Image.getScaledInstance with SCALE_SMOOTH */
	public static final int ZOOM_IMAGE_GETSCALEDINSTANCE = 1;

	/** Lanczos3 resampling */
	public static final int ZOOM_LANCZOS = 2;

	/** Halving in bilinear steps down to the size */
	public static final int ZOOM_MULTI_STEP = 3;

	/** Triangle (linear) resampling */
	public static final int ZOOM_TRILINEAR = 4;

	/**
	 * The largest size that fits in maxW x maxH keeping the ratio; a max &lt;= 0 leaves that side
	 * free, and both free keeps the size.
	 */
	public static int[] getRealWidthHeight(int w, int h, int maxW, int maxH) {
		double r = Math.min(maxW > 0 ? (double) maxW / w : Double.MAX_VALUE,
				maxH > 0 ? (double) maxH / h : Double.MAX_VALUE);
		if (r == Double.MAX_VALUE)
			return new int[] { w, h };
		return new int[] { Math.max(1, (int) Math.round(w * r)), Math.max(1, (int) Math.round(h * r)) };
	}

	/**
	 * The smallest size keeping the ratio that covers minW x minH, to be cropped to it after.
	 */
	public static int[] getRealWidthHeightForMin(int w, int h, int minW, int minH) {
		if ((double) minW / w >= (double) minH / h)
			return new int[] { minW, (int) Math.ceil((double) h * minW / w) };
		return new int[] { (int) Math.ceil((double) w * minH / h), minH };
	}

	public static BufferedImage getImage(String path) throws IOException {
		BufferedImage img = ImageIO.read(new File(path));
		if (img == null)
			throw new IOException("not an image:" + path);
		return img;
	}

	/**
	 * Scales to w x h with the given mode and writes dstPath in the format of its extension.
	 */
	public static void zoom(BufferedImage img, String dstPath, int w, int h, int mode) throws IOException {
		BufferedImage result;
		if (mode == ZOOM_LANCZOS) {
			ResampleOp op = new ResampleOp(w, h);
			op.setFilter(ResampleFilters.getLanczos3Filter());
			result = op.filter(img, null);
		} else if (mode == ZOOM_MULTI_STEP) {
			result = new MultiStepRescaleOp(w, h).filter(img, null);
		} else if (mode == ZOOM_TRILINEAR) {
			ResampleOp op = new ResampleOp(w, h);
			op.setFilter(ResampleFilters.getTriangleFilter());
			result = op.filter(img, null);
		} else {
			result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = result.createGraphics();
			g.drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			g.dispose();
		}
		if (result.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(result, 0, 0, null);
			g.dispose();
			result = rgb;
		}
		String type = FileUtil.getFileType(dstPath);
		if (!ImageIO.write(result, type.length() == 0 ? "jpg" : type, new File(dstPath)))
			throw new IOException("no writer for " + dstPath);
	}
}
