/*
 * Interactive console harness that runs Chinese text through interchangeable Lucene analyzers and
 * prints the resulting tokens. The constructor registers six analyzers by name and selects
 * "standard". The selected analyzer is the shared state that segWords reads and that
 * setAnalyzerName replaces. run segments a sample sentence or the first argument, then reads stdin
 * lines: a blank line reprints help, ":name" switches analyzer, QUIT or EXIT ends the process, and
 * any other line is segmented. main instead selects "complex", builds word-frequency sets for two
 * headlines through AnalyzerUtil and times repeated similarity calls.
 */
package com._21cn.framework.search.lucene.test;

import com._21cn.framework.search.lucene.AnalyzerUtil;
import com._21cn.framework.util.MultiCountSet;
import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;
import com.chenlb.mmseg4j.analysis.MaxWordAnalyzer;
import com.chenlb.mmseg4j.analysis.SimpleAnalyzer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class TestAnalyzer {

	/**
	 * Currently selected analyzer, used by segWords and shown in the prompt; it changes only
	 * through setAnalyzerName.
	 */
	private Analyzer analyzer = null;
	/**
	 * Registry filled once in the constructor; its keys are the words typed after ':' at the
	 * prompt.
	 */
	private Map<String, Analyzer> analyzerMap = new HashMap<String, Analyzer>();

	/**
	 * Only the names registered in the constructor, the ones the help lists, map to an analyzer.
	 * Any other name leaves the field null.
	 */
	private void setAnalyzerName(String name) {
		analyzer = analyzerMap.get(name);
	}

	public TestAnalyzer() {
		// Each analyzer is built once here and reused for every later segmentation; the standard
		// and smart Chinese analyzers are pinned to Lucene 3.6 behaviour.
		analyzerMap.put("standard", new StandardAnalyzer(Version.LUCENE_36));
		analyzerMap.put("simple", new SimpleAnalyzer());
		analyzerMap.put("maxword", new MaxWordAnalyzer());
		analyzerMap.put("complex", new ComplexAnalyzer());
		analyzerMap.put("chinese", new ChineseAnalyzer());
		analyzerMap.put("smartchinese", new SmartChineseAnalyzer(Version.LUCENE_36));
		setAnalyzerName("standard");
	}

	private void printlnHelp() {
		System.out.println("\n"
				+ "	-- 说明: 输入 "
				+ "QUIT EXIT ; "
				+ "\n	-- 切换不同的分词器可输入如下相关命令："
				+ "\n	-- :standard, :simple, :maxword, :complex, :chinese , :smartchinese ");
		// The prompt shows the analyzer's lowercased simple class name, for example
		// "standardanalyzer>", not the registry key.
		System.out.print("\n" + analyzer.getClass().getSimpleName().toLowerCase() + ">");
	}

	public String segWords(String txt, String wordSpilt) throws IOException {
		// Wraps the text in a StringReader and delegates to the Reader overload.
		return segWords(new StringReader(txt), wordSpilt);
	}

	protected void run(String[] args) throws IOException {
		String txt = "京华时报２００８ 3日报，昨天，来自中西伯利亚的强冷空气影响，本市出现大风降温天气，"
				+ "白天气温只有零下7摄氏度，同时伴有6级的偏北风";

		// Only the first argument is used; any further arguments are ignored.
		if (args.length > 0) {
			txt = args[0];
		}

		System.out.println(this.segWords(txt, " | "));
		this.printlnHelp();

		String inputStr = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// readLine yields null at end of input, which ends the loop and returns without calling
		// System.exit.
		while ((inputStr = br.readLine()) != null) {
			// The check ignores case, so "quit" or "Exit" also stop the JVM.
			if (!(inputStr.equalsIgnoreCase("QUIT") || inputStr.equalsIgnoreCase("EXIT"))) {
				if ("".equals(inputStr)) {
					printlnHelp();
				} else if (inputStr.startsWith(":")) {
					// Strips the leading colon, so ":maxword" looks up "maxword"; the HashMap
					// lookup is case-sensitive.
					setAnalyzerName(inputStr.substring(1));
					System.out.print("\n" + analyzer.getClass().getSimpleName().toLowerCase() + ">");
				} else {
					System.out.println(this.segWords(inputStr, " | "));
					System.out.print("\n" + analyzer.getClass().getSimpleName().toLowerCase() + ">");
				}
			} else {
				System.exit(0);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		TestAnalyzer testAnalyzer = new TestAnalyzer();
		// Overrides the "standard" default that the constructor selected.
		testAnalyzer.setAnalyzerName("complex");
		
		String text1 = "【环球时报综合报道】欧盟委员会4日以“提前24小时”的强硬姿态宣布，"
				+ "对中国光伏产品征收临时性惩罚关税。此次由欧盟贸易委员德古赫特主持的“反倾销 计划”将把对中国光伏产品征税的税率到8月逐步提高至47.6%的平均水平，连欧洲媒体都以“超乎寻常的庞大”形容这个数字。欧盟委员 会4日宣布，欧盟自6月6日起对产自中国的太阳能电池板及关键器件征收11.8%的临时反倾销税。如果欧中双方未能在8月6日前达成解决方案，届时反倾销 税率将升至47.6%。德古赫特在发布会上表示，临时税率将维持6个月直到12月，此后欧委会将决定是否对中国产的光伏产品征收永久性关税，一旦征收，该 关税将持续5年。会议中，美国《华尔街日报》、英国《金融时报》、路透社、德国之声等十几家媒体都提问说，“你们到底脑子里有没有备 案，征税会带来什么后果?中欧有高达数千万贸易项目，一旦中方因此对欧债危机中的欧洲也实行反倾销，欧盟怎么办?” 德古赫特一度被问到有些结巴，只说对未发生的事情不进行评价。包括《环球时报》记者在内的所有在场的人都有同感，德古赫特在做一个不得人心、反常的决定。事实上，这一结果并不令人意外。根据规则，欧盟各成员国的投票对4日的决定没有关键性作用，这意味着以“强硬、对中国有偏执”著称的德古赫特可以凭借个 人权力推动为期6个月的惩罚性征税。“我们对此有预期”，5月末，《环球时报》记者与中国光伏业内人士交谈时，对方已显露悲观，“只是大家忍不住仍有期待 而已”。中国商务部新闻发言人姚坚4日称，我们还是坚持通过磋商解决问题。";

		String text2 = "欧盟委员会４日宣布，欧盟将从６月６日起对产自中国的光伏产品征收临时反倾销税，前两个月的税率为１１．８％，此后将升至４７．６％。"
				+ "欧委会在一份声明中表示，考虑到在短期内保证光伏产品的稳定供应，该委员会决定分两步实施临时性关税。自６月６日起，欧盟将执行１１．８％的临时税率，８月６日后税率将涨至４７．６％，其间平均税率为３７．２％至６７．９％。欧盟贸易委员德古赫特当天在发布会上表示，临时税率将维持６个月直到１２月份，此后欧委会将决定是否对中国产的光伏产品征收永久性关税，一旦征收，该关税将持续５年。不过，就在同一天，欧盟平价光伏联盟（ＡＦＡＳＥ）向德古赫特发了一份公开信，呼吁其停止征税的裁决。信中表示：欧委会的行为将使太阳能的成本高于煤或核能，这将使干净的太阳能无法取代肮脏的能源。信中强调：“气候变化是我们这一代最大的挑战，而平价的太阳能是应对这一挑战的一个有力武器。”　　应欧盟支持太阳能组织（ＥＵ　ＰｒｏＳｕｎ）请求，欧盟委员会先后于２０１２年９月和１１月对原产自中国的太阳能电池发起反倾销、反补贴调查。德古赫特称，欧委会认为中国光伏企业向欧盟市场的倾销幅度高达１１２．６％，对欧盟光伏产品的损害程度约为６７．９％。欧委会同时认为中国的产品导致欧盟相当数量的光伏企业破产，并影响到欧盟约２．５万个就业机会。欧委会曾向欧盟成员国提议对中国光伏产品征收平均为４７．６％的临时反倾销税。据消息人士透露，这一提议遭到了１８个成员国的反对。中国天合光能欧洲公共事务部门总监容思礼说，欧盟实施的临时反倾销关税，无论是１１．７％还是４７．６％，对中国与欧洲的相关企业都会造成很坏的影响。她介绍说：“我们的德国客户曾做过估算，如果欧盟的税率定在１５％左右，那么他们８５％的业务都有可能流失。”德古赫特也表示：“欧盟委员会将随时准备与中国的光伏产品出口商和相关商会展开讨论，如果双方能够找到妥善解决方案，临时性关税将停止征收。”对此，容思礼说：“我们企业当然欢迎这种会谈，但这需要双方的诚意。”";
		
		// The timer starts before the two frequency sets are built, so the reported cost covers
		// tokenizing both headlines plus all 10000 similarity calls.
		long start = System.currentTimeMillis();
		double similarity = 0;
		
		MultiCountSet<String> freqA = AnalyzerUtil.getWordFreq(testAnalyzer.analyzer, "", "习近平走访哥国农户 摘咖啡花请彭丽媛闻花香");
		MultiCountSet<String> freqB = AnalyzerUtil.getWordFreq(testAnalyzer.analyzer, "", "习近平走访哥斯达黎加农户 赞“家和万事兴”");
		
		System.out.println("fa:" + freqA + ", fb:" + freqB);
		
		// repeat the similarity computation to measure its cost
		for (int i = 0; i < 10000; i++) {
			similarity = AnalyzerUtil.getSimilarity(freqA, freqB);
		}
		
		long cost = System.currentTimeMillis() - start;
		
		System.out.println("s0:" + similarity + ", cost:" + cost);
	}

	public String segWords(Reader input, String wordSpilt) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The analyzer receives "title" as the field name; each incrementToken call advances to
		// the next term.
		TokenStream token = analyzer.tokenStream("title", input);
		boolean first = true;
		int count = 0;
		while (token.incrementToken()) {
			// Term text is copied into a String before the next token overwrites the attribute.
			String word = token.getAttribute(CharTermAttribute.class).toString();
			count++;
			// wrap the output roughly every 20 words
			if (count % 20 == 19) {
				// count is incremented before this test, so the break falls before the 19th, 39th,
				// 59th word and so on; it is written ahead of the separator, so the new line
				// starts with the separator.
				sb.append("\n");
			}
			// The separator goes only between words; input with no tokens returns an empty string.
			if (!first) {
				sb.append(wordSpilt);
			}
			sb.append(word);
			first = false;
		}
		return sb.toString();
	}

}
