/*
 * Drives the image helpers on a 400x300 JPEG, blue with a red 200x150 top-left quadrant, made
 * fresh before each test. Results are read back with ImageIO: sizes must match exactly, and
 * colours at chosen pixels must fall within near's tolerance, since JPEG compression shifts them.
 * The tests cover the pure-Java zoom paths, the command-line GraphicsMagick and ImageMagick
 * wrapper, the JMagick helper and a benchmark program.
 */
package com._21cn.framework.util.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import magick.MagickImage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com._21cn.framework.util.test.ImageUtilPerformance;

public class ImageJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String src;

	@Before
	public void makeImage() throws IOException {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 150);
		g.dispose();
		src = new File(tmp.getRoot(), "src.jpg").getPath();
		ImageIO.write(img, "jpg", new File(src));
	}

	private String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Sums the absolute channel differences; a sum under 60 counts as the same colour.
	 */
	private static boolean near(int rgb, Color c) {
		Color p = new Color(rgb);
		return Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
				+ Math.abs(p.getBlue() - c.getBlue()) < 60;
	}

	private static Dimension size(String path) throws IOException {
		BufferedImage img = ImageIO.read(new File(path));
		return new Dimension(img.getWidth(), img.getHeight());
	}

	@Test
	public void javaZoomInEachModeAndBoxFit() throws Exception {
		// A height of 0 frees that side, so 400x300 at width 200 becomes 200x150. A 200x75 box is
		// bound by its height, giving 100x75. Zero for both keeps the original size.
		assertArrayEquals(new int[] { 200, 150 }, ImageUtil.getRealWidthHeight(400, 300, 200, 0));
		assertArrayEquals(new int[] { 100, 75 }, ImageUtil.getRealWidthHeight(400, 300, 200, 75));
		assertArrayEquals(new int[] { 400, 300 }, ImageUtil.getRealWidthHeight(400, 300, 0, 0));
		// The min form covers the box instead: a scale of max(160/400, 100/300) = 0.4 gives
		// 160x120.
		assertArrayEquals(new int[] { 160, 120 }, ImageUtil.getRealWidthHeightForMin(400, 300, 160, 100));
		int[] modes = { ImageUtil.ZOOM_IMAGE_GETSCALEDINSTANCE, ImageUtil.ZOOM_LANCZOS,
				ImageUtil.ZOOM_MULTI_STEP, ImageUtil.ZOOM_TRILINEAR };
		for (int mode : modes) {
			String dst = out("zoom" + mode + ".jpg");
			ImageUtil.zoom(ImageUtil.getImage(src), dst, 100, 75, mode);
			assertEquals(new Dimension(100, 75), size(dst));
			// Pixel (10, 10) lies inside the scaled red quadrant, now about 50x37.
			assertTrue(near(ImageIO.read(new File(dst)).getRGB(10, 10), Color.RED));
		}
	}

	@Test
	public void commandLineOperationsUnderGraphicsMagickAndImageMagick() throws Exception {
		// Each operation runs once with GraphicsMagick and once with ImageMagick, and each run
		// writes its own gm- or im-prefixed files.
		for (boolean gm : new boolean[] { true, false }) {
			IMImageUtil im = new IMImageUtil();
			im.setUseGM(gm);
			String p = gm ? "gm" : "im";
			assertTrue(im.resize(src, out(p + "r.jpg"), 200, 200, null) > 0);
			// Resize keeps the aspect ratio inside the 200x200 box, so 400x300 becomes 200x150.
			assertEquals(new Dimension(200, 150), size(out(p + "r.jpg")));
			assertTrue(im.thumbnail(src, out(p + "t.jpg"), 80, 80, null) > 0);
			assertTrue(im.scale(src, out(p + "s.jpg"), 100, 75) > 0);
			assertTrue(im.sample(src, out(p + "a.jpg"), 100, 75) > 0);
			assertTrue(im.rotate(src, out(p + "o.jpg"), 90.0, "white", null) > 0);
			assertEquals(new Dimension(300, 400), size(out(p + "o.jpg")));
			assertTrue(im.crop(src, out(p + "c.jpg"), 10, 10, 50, 40, null, null) > 0);
			assertEquals(new Dimension(50, 40), size(out(p + "c.jpg")));
			IMImageUtil small = new IMImageUtil();
			small.setUseGM(gm);
			small.setMaxWidth(100);
			small.setMaxHeight(75);
			// The 100x75 box at (250, 200) lies wholly in blue, to the right of and below the red
			// quadrant, so its middle pixel is blue.
			assertTrue(small.crop(src, out(p + "cb.jpg"), 250, 200, 100, 75, null, null) > 0);
			assertTrue(near(ImageIO.read(new File(out(p + "cb.jpg"))).getRGB(50, 37), Color.BLUE));
			assertTrue(im.cropImage(src, out(p + "ci.jpg"), -100, -50, 300, 300) > 0);
			// The 100x50 result fits negative offsets counted back from the right and bottom edges
			// (400-100 = 300, 300-50 = 250), with the box clipped to the image.
			assertEquals(new Dimension(100, 50), size(out(p + "ci.jpg")));
			assertTrue(im.cropMinImage(src, 160, 100, out(p + "m.jpg")) > 0);
			// The min crop gives exactly the requested 160x100.
			assertEquals(new Dimension(160, 100), size(out(p + "m.jpg")));
			long appended = im.append(new String[] { src, src }, null, null, true, out(p + "ap.jpg"));
			assertTrue(appended > 0);
			// The true flag lays the two 400x300 copies side by side, giving 800x300.
			assertEquals(new Dimension(800, 300), size(out(p + "ap.jpg")));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Writing to the stream target "jpeg:-" returns -1, yet the stream still receives the
			// full 400-wide image.
			assertEquals(-1, im.draw(src, "rectangle 5,5 20,20", "jpeg:-", stream));
			assertEquals(400, ImageIO.read(new ByteArrayInputStream(stream.toByteArray())).getWidth());
		}
	}

	@Test
	public void jmagickCallsOnTheReplacement() throws Exception {
		assertEquals(new Dimension(400, 300), JmagickImageUtil.getDimension(src));
		assertTrue(JmagickImageUtil.zoom(src, out("z.png"), 200, 0) > 0);
		assertEquals(new Dimension(200, 150), size(out("z.png")));
		assertTrue(JmagickImageUtil.zoomMax(src, out("zm.jpg"), 100, 100) > 0);
		assertEquals(new Dimension(100, 75), size(out("zm.jpg")));
		assertTrue(JmagickImageUtil.rotate(src, out("r.jpg"), 90) > 0);
		assertEquals(new Dimension(300, 400), size(out("r.jpg")));
		// A 100-wide box that starts at x = -50 comes back only 50 columns wide.
		assertTrue(JmagickImageUtil.crop(src, -50, 0, 100, 40, out("c.png")) > 0);
		assertEquals(new Dimension(50, 40), size(out("c.png")));
		assertTrue(JmagickImageUtil.cropMinImage(src, 160, 100, out("m.jpg")) > 0);
		assertEquals(new Dimension(160, 100), size(out("m.jpg")));

		MagickImage text = JmagickImageUtil.drawText(src, "Hi", 10, 40, "white", "black", "Dialog", 20, 0);
		assertTrue(JmagickImageUtil.writeImage(text, out("t.png")) > 0);
		// Pixel (11, 39) sits just right of and above the text origin (10, 40), where black is
		// expected.
		assertTrue(near(ImageIO.read(new File(out("t.png"))).getRGB(11, 39), Color.BLACK));

		BufferedImage icon = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(5, 5, 15, 15);
		ImageIO.write(icon, "png", new File(out("icon.png")));
		// With -1, -1 the 20x20 icon sits flush in the bottom-right corner at (380, 280). (390,
		// 290) is icon pixel (10, 10), inside its black square; (380, 280) is icon pixel (0, 0),
		// left transparent; (370, 270) lies outside the icon.
		assertTrue(JmagickImageUtil.waterMark(src, out("icon.png"), -1, -1, 1f, out("w.png")) > 0);
		BufferedImage marked = ImageIO.read(new File(out("w.png")));
		assertTrue(near(marked.getRGB(390, 290), Color.BLACK));
		assertTrue(near(marked.getRGB(380, 280), Color.BLUE));
		assertTrue(near(marked.getRGB(370, 270), Color.BLUE));
		// at half alpha the icon shows between its colour and the source's
		assertTrue(JmagickImageUtil.waterMark(src, out("icon.png"), -1, -1, 0.5f, out("w2.png")) > 0);
		int half = ImageIO.read(new File(out("w2.png"))).getRGB(390, 290);
		assertTrue(!near(half, Color.BLACK) && !near(half, Color.BLUE));

		// a source that cannot be read: nothing, and 0 written
		String none = out("none.jpg");
		assertNull(JmagickImageUtil.zoomMax(none, 100, 100));
		assertEquals(0, JmagickImageUtil.rotate(none, out("x.jpg"), 90));
		assertEquals(0, JmagickImageUtil.crop(none, 0, 0, 10, 10, out("x.jpg")));
		assertEquals(0, JmagickImageUtil.cropMinImage(none, 10, 10, out("x.jpg")));
		assertNull(JmagickImageUtil.drawText(none, "Hi", 0, 0, "white", "black", "Dialog", 20, 0));

		ByteArrayOutputStream small = new ByteArrayOutputStream();
		MagickImage thumb = JmagickImageUtil.zoomImage(JmagickImageUtil.getImage(src), 160, 120);
		int written = JmagickImageUtil.writeImage(thumb, "jpg", small);
		// The returned count equals the number of bytes written to the stream.
		assertEquals(small.size(), written);
		// The test pins the quality: 90 for the 160x120 thumbnail and 85 for the full-size image.
		assertEquals(90, thumb.getQuality());
		MagickImage big = JmagickImageUtil.getImage(src);
		JmagickImageUtil.writeImage(big, out("big.jpg"));
		assertEquals(85, big.getQuality());
	}

	@Test
	public void benchmarkProgramRunsShortly() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed cost can be parsed. The finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			ImageUtilPerformance.main(new String[] { "jlan", "50", "40", "2", "4", src, tmp.getRoot().getPath() + "/" });
		} finally {
			System.setOut(console);
		}
		// jlan_1.jpg must have the requested 50x40 size, and the printed cost must be under 2000.
		assertEquals(new Dimension(50, 40), size(out("jlan_1.jpg")));
		Matcher cost = Pattern.compile("cost:(\\d+)").matcher(printed.toString());
		assertTrue(cost.find());
		assertTrue(cost.group(), Integer.parseInt(cost.group(1)) < 2000);
	}
}
