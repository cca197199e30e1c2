/*
 * Builds the Gimpy image captcha engine, shared through one static instance, whose single factory
 * pairs a word source with 120x40 images of dark grey text on white. setFactoryType swaps that
 * factory between Latin and Chinese words. makeDefaultImage draws a red text image of the same
 * size without going through any factory.
 */
package com._21cn.framework.web.captcha;

import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 图片验证码引擎，验证码为Gimpy。factoryType 0：英文字母和数字；1：词库中的汉字词语(/WEB-INF/word.txt)。
 */
public class CustomListImageCaptchaEngine extends ListImageCaptchaEngine {
	public static final int FACTORY_LATIN = 0;
	public static final int FACTORY_CHINESE = 1;

	private static final int WIDTH = 120;
	private static final int HEIGHT = 40;

	private static CustomListImageCaptchaEngine instance = new CustomListImageCaptchaEngine();

	private int factoryType = FACTORY_LATIN;

	public static CustomListImageCaptchaEngine getInstance() {
		return instance;
	}

	@Override
	protected void buildInitialFactories() {
		addFactory(createFactory(FACTORY_LATIN));
	}

	private static ImageCaptchaFactory createFactory(int type) {
		// Any type other than FACTORY_CHINESE falls back to Latin, and the Latin alphabet leaves
		// out i, l, o, 0 and 1.
		WordGenerator words = type == FACTORY_CHINESE ? new ChineseWordGenerator("/WEB-INF/word.txt")
				: new RandomWordGenerator("abcdefghjkmnpqrstuvwxyz23456789");
		RandomFontGenerator fonts = new RandomFontGenerator(20, 24, new Font[] { new Font("Dialog", Font.BOLD, 20) });
		// RandomTextPaster with 4 as both its minimum and its maximum fixes each word at four
		// characters.
		return new GimpyFactory(words, new ComposedWordToImage(fonts, new UniColorBackgroundGenerator(WIDTH, HEIGHT,
				Color.WHITE), new RandomTextPaster(4, 4, Color.DARK_GRAY)));
	}

	/**
	 * 无效请求时显示的图片
	 */
	public static BufferedImage makeDefaultImage(String text) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.RED);
		g.setFont(new Font("Dialog", Font.PLAIN, 12));
		// A baseline at 24 of 40 pixels puts 12-point text at about mid-height.
		g.drawString(text, 4, HEIGHT / 2 + 4);
		g.dispose();
		return image;
	}

	public int getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(int factoryType) {
		// The factory is built before factoryType changes, so if building throws, getFactoryType
		// still reports the factory in use.
		setFactories(new ImageCaptchaFactory[] { createFactory(factoryType) });
		this.factoryType = factoryType;
	}
}
