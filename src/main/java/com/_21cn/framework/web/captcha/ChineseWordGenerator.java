/*
 * Produces captcha text from a word list. The constructor reads one word per line from a UTF-8
 * file, resolved through the web context's real path, and getWord joins three randomly chosen
 * words and cuts the result to the requested length. A read failure is printed and leaves the list
 * holding whatever lines were read before it.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.web.filter.SpringWebContext;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 由词库中的汉字词语组成的字符生成器
 */
public class ChineseWordGenerator implements WordGenerator {
	private String filename;
	private ArrayList<String> list = new ArrayList<String>();
	private Random myRandom = new SecureRandom();

	public ChineseWordGenerator(String textDirectoryFileName) {
		this.filename = textDirectoryFileName;
		String tempName = SpringWebContext.getRealPath(filename);
		BufferedReader r = null;
		try {

			r = new BufferedReader(new InputStreamReader(new FileInputStream(tempName), "UTF-8"));
			String word = r.readLine();
			while (word != null) {
				list.add(word);
				word = r.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException e) {

			}
		}

	}

	public String getWord(Integer length) {
		return getWord(length, Locale.getDefault());
	}

	public String getWord(Integer length, Locale locale) {

		// An empty list makes nextInt(0) throw IllegalArgumentException.
		int max = list.size();

		// Words are drawn with repetition allowed, so the joined text is usually longer than
		// needed; words of 2, 3 and 2 characters give 7 characters, and length 4 keeps the first
		// four.
		String temp = list.get(myRandom.nextInt(max)) + list.get(myRandom.nextInt(max)) + list.get(myRandom.nextInt(max));

		// substring throws when length exceeds the joined length; the locale argument does not
		// affect the result.
		return temp.substring(0, length);
	}

	public static void main(String[] args) throws IOException {
		// Builds a generator from a path under the web application and prints one four-character
		// word.
		ChineseWordGenerator wg = new ChineseWordGenerator("/WEB-INF/classes/word.txt");
		System.out.println(wg.getWord(4));

	}

	private static void splitword() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("d:/temp/word.txt"), "UTF-8"));

		PrintWriter w2 = new PrintWriter("d:/temp/word-2.txt", "UTF-8");
		PrintWriter w3 = new PrintWriter("d:/temp/word-3.txt", "UTF-8");
		PrintWriter w4 = new PrintWriter("d:/temp/word-4.txt", "UTF-8");

		String word = r.readLine();
		int count2 = 0, count3 = 0, count4 = 0;
		String end = "\n";
		while (word != null) {
			if (word.length() == 2) {
				w2.write(word);
				w2.write(end);
				count2++;
			} else if (word.length() == 3) {
				w3.write(word);
				w3.write(end);
				count3++;
			} else if (word.length() == 4) {
				w4.write(word);
				w4.write(end);
				count4++;
			}
			word = r.readLine();
		}

		w2.close();
		w3.close();
		w4.close();
		r.close();
	}
}
