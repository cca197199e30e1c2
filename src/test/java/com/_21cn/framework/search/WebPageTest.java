/*
 * Starts a loopback HTTP server once per class that answers every path with GBK-encoded HTML.
 * "/other.html" gets a second page, and "/untyped.html" gets no Content-Type header. Two
 * extractors turn these pages into WebPage objects. One test indexes two fetched pages and ranks a
 * page's feature words by weight against that index. DocFeature's ordering is also checked on its
 * own, with equal weights and with a term that is re-added.
 */
package com._21cn.framework.search;

import static org.junit.Assert.*;

import com._21cn.framework.search.lucene.DefaultDocFeatureExtractor;
import com._21cn.framework.search.lucene.DocumentConvertor;
import com._21cn.framework.search.lucene.SimpleIndexWriterBase36;
import com._21cn.framework.search.lucene.SimpleSearcherBase36;
import com._21cn.framework.search.spider.HtmlParserWebPageExtractor;
import com._21cn.framework.search.spider.HttpClientWebPageExtractor;
import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GBK pages served on 127.0.0.1 by a small server the test starts.
 */
public class WebPageTest {
	/**
	 * Shared by all tests; started in serve and stopped in stop.
	 */
	private static HttpServer server;
	/**
	 * The root URL with the port the system picked, built once the server has started.
	 */
	private static String base;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final String PAGE = "<html><head><title>天气预报</title><meta name=\"keywords\" content=\"天气,广州\">"
			+ "<meta name=\"description\" content=\"广州今天天气\"></head><body><h1>广州天气</h1>"
			+ "<script>var x = 1;</script><div><p>广州今天天气晴朗，明天下雨。</p></div></body></html>";

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port, read back below through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				// Every path except "/other.html" gets PAGE, including "/page.html" and
				// "/untyped.html".
				String html = path.equals("/other.html") ? "<html><head><title>新闻</title></head><body><p>北京今天下雨</p></body></html>" : PAGE;
				byte[] bytes = html.getBytes("GBK");
				// Leaves out the header for "/untyped.html" so the extractor has to pick the
				// charset itself.
				if (!path.equals("/untyped.html")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
				}
				// The exact byte length is sent, since the body is written in one piece and then
				// closed.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void extractPartsOfAPage() throws Exception {
		WebPage page = HtmlParserWebPageExtractor.getInstance().extract(base + "/page.html");
		assertEquals("天气预报", page.getTitle());
		assertEquals("天气,广州", page.getKeywords());
		assertEquals("广州今天天气", page.getDescription());
		// Trimmed, because the extracted heading may keep whitespace around the text.
		assertEquals("广州天气", page.getHeading().trim());
		assertTrue(page.getBody().contains("广州今天天气晴朗"));

		HttpClientWebPageExtractor client = new HttpClientWebPageExtractor();
		client.initHttpClient(2);
		try {
			WebPage fetched = client.extract(base + "/page.html");
			assertEquals("天气预报", fetched.getTitle());
			// Script contents must not appear in the extracted body.
			assertFalse(fetched.getBody().contains("var x"));
			// without a Content-Type the page is read as GBK
			assertEquals("天气预报", client.extract(base + "/untyped.html").getTitle());
		} finally {
			client.destroy();
		}
	}

	@Test
	public void featureWordsRankedByWeightAgainstAnIndex() throws Exception {
		String path = folder.newFolder("pages").getPath();
		ComplexAnalyzer analyzer = new ComplexAnalyzer();
		// The index key is the page's url field.
		SimpleIndexWriterBase36<WebPage> writer = new SimpleIndexWriterBase36<WebPage>("url");
		writer.setAnalyzer(analyzer);
		writer.setIndexPath(path);
		writer.setDocumentConvertor(new DocumentConvertor<WebPage>() {
			public Document object2Document(WebPage page) {
				Document doc = new Document();
				doc.add(new Field("url", page.getUrl(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				doc.add(new Field("title", page.getTitle(), Field.Store.YES, Field.Index.ANALYZED));
				doc.add(new Field("body", page.getBody(), Field.Store.YES, Field.Index.ANALYZED));
				return doc;
			}

			public Document object2Document(Document document, WebPage page) {
				return object2Document(page);
			}

			public WebPage document2Object(Document doc) {
				return null;
			}
		});
		WebPage page = HtmlParserWebPageExtractor.getInstance().extract(base + "/page.html");
		writer.addDocument(page);
		writer.addDocument(HtmlParserWebPageExtractor.getInstance().extract(base + "/other.html"));
		writer.saveRamIndex(true);
		SimpleSearcherBase36<WebPage> searcher = new SimpleSearcherBase36<WebPage>();
		searcher.setIndexPath(path);
		// One search is run and its result dropped before getSearcher hands the underlying
		// searcher to the extractor.
		searcher.search(new org.apache.lucene.search.MatchAllDocsQuery(), 1, 1, null);

		DefaultDocFeatureExtractor extractor = new DefaultDocFeatureExtractor();
		extractor.setAnalyzer(analyzer);
		extractor.setSearcher(searcher.getSearcher());
		DocFeature feature = extractor.extract(page);
		float last = Float.MAX_VALUE;
		// Weights must come out in non-increasing order, each no larger than the one before.
		for (Iterator<DocFeature.TermWeight> it = feature.getAllTerms().iterator(); it.hasNext();) {
			float weight = it.next().getWeight();
			assertTrue(weight <= last);
			last = weight;
		}
		assertEquals("今天天气", feature.getTopTermSet(1).iterator().next().getTerm());
		// Four terms with the same weight must each stay in the collection as separate entries,
		// and removing each one by its own TermWeight must succeed.
		DocFeature even = new DocFeature();
		String[] terms = { "b", "a", "d", "c" };
		for (String term : terms)
			even.addTerm(term, 1f);
		for (String term : terms)
			assertTrue(term, even.getAllTerms().remove(even.getWeight(term)));
		// a term added again with a new weight takes its new place, once
		DocFeature ranked = new DocFeature();
		ranked.addTerm("a", 1f);
		ranked.addTerm("b", 2f);
		ranked.addTerm("c", 3f);
		ranked.addTerm("a", 5f);
		// Re-adding "a" with weight 5 replaces its old entry, so there are still 3 terms and "a"
		// now ranks first.
		assertEquals(3, ranked.getAllTerms().size());
		assertEquals("a", ranked.getTopTermSet(1).iterator().next().getTerm());
		writer.destroy();
		searcher.destroy();
	}
}
