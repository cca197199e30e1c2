/*
 * Runs a fetch, index and search round trip against one local Lucene index directory. main fetches
 * and prints one news page, then calls addIndex, which fetches a fixed list of pages with
 * HttpClientWebPageExtractor, turns each WebPage into a Lucene Document and adds it through
 * SimpleIndexWriterBase36. Only then does it call extract, which opens SimpleSearcherBase36 on the
 * same index path, computes a DocFeature for a page and runs a term query. The order matters
 * because the search side reads what addIndex wrote. The index writer and the feature extractor
 * each get a ComplexAnalyzer built from the same dictionary directory.
 */
package com._21cn.framework.search.lucene.test;

import com._21cn.framework.search.DocFeature;
import com._21cn.framework.search.WebPage;
import com._21cn.framework.search.lucene.DefaultDocFeatureExtractor;
import com._21cn.framework.search.lucene.DocumentConvertorAdapter;
import com._21cn.framework.search.lucene.SimpleIndexWriterBase36;
import com._21cn.framework.search.lucene.SimpleSearcherBase36;
import com._21cn.framework.search.spider.HttpClientWebPageExtractor;
import com._21cn.framework.util.PageList;
import com.chenlb.mmseg4j.analysis.ComplexAnalyzer;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

public class WebPageIndexApp {

    /**
     * The first fetch only prints the page body as a quick check, using its own extractor separate
     * from the ones the two later steps create.
     */
    public static void main(String[] args) throws IOException {
	HttpClientWebPageExtractor pageExtractor = new HttpClientWebPageExtractor();
	pageExtractor.initHttpClient(10);
	WebPage page = pageExtractor
		.extract("http://news.portal.example/social/shixiang/2010/06/30/7622042.shtml");
	System.out.println(page.getBody());
	// addIndex must run before extract, since extract searches the index directory that addIndex
	// fills.
	addIndex();
	extract();
    }

    /**
     * Times two steps for one page: the HTTP fetch and parse, then DocFeature extraction backed by
     * the searcher over the index written by addIndex. It then runs a TermQuery on the body field
     * and prints the hit count.
     */
    public static void extract() throws IOException {
	DefaultDocFeatureExtractor extractor = new DefaultDocFeatureExtractor();
	SimpleSearcherBase36<WebPage> luceneService = new SimpleSearcherBase36<WebPage>();
	HttpClientWebPageExtractor pageExtractor = new HttpClientWebPageExtractor();
	pageExtractor.initHttpClient(10);
	try {
	    // mmseg4j's ComplexAnalyzer loads its segmentation dictionaries from the given directory,
	    // so the path must point to a readable dictionary folder.
	    extractor
		    .setAnalyzer(new ComplexAnalyzer("D:/user/workspace/search/data/"));
	    luceneService
		    .setIndexPath("D:/user/workspace/search/webPageIndex/");
	    // The searcher handed over is taken after setIndexPath, so it is requested for the index
	    // directory that addIndex wrote.
	    extractor.setSearcher(luceneService.getSearcher());

	    long s = System.currentTimeMillis();
	    WebPage page = pageExtractor
		    .extract("http://news.portal.example/social/shixiang/2010/06/30/7622042.shtml");
	    // Elapsed wall-clock milliseconds for the fetch; s is reset before the second measurement
	    // so the two timings do not overlap.
	    System.out.println("cost:" + (System.currentTimeMillis() - s));
	    System.out.println(page);

	    s = System.currentTimeMillis();
	    DocFeature feature = extractor.extract(page);
	    System.out.println("cost2:" + (System.currentTimeMillis() - s));

	    System.out.println("----top:20----");
	    System.out.println(feature.getTopTermSet(200));

	    // TermQuery is not analyzed, so it matches only where segmentation of the body field
	    // produced exactly the token 广州 as one term. Because body is indexed but not stored, hits
	    // carry only the stored url field.
	    PageList<Document> docs = luceneService.search(new TermQuery(
		    new Term("body", "广州")), 1, 100, null);
	    System.out.println(docs.size());
	} finally {
	    luceneService.destroy();
	    pageExtractor.destroy();
	}
    }

    /**
     * Builds the index in a fixed sequence. It configures the writer's analyzer, index path, id
     * field name and convertor, then calls init. It then fetches 34 pages one by one, adds each of
     * them and finally calls saveRamIndex(true).
     */
    @SuppressWarnings("deprecation")
    public static void addIndex() throws IOException {
	HttpClientWebPageExtractor pageExtractor = new HttpClientWebPageExtractor();
	SimpleIndexWriterBase36<WebPage> luceneService = new SimpleIndexWriterBase36<WebPage>();

	try {
	    luceneService
		    .setAnalyzer(new ComplexAnalyzer("D:/user/workspace/search/data/"));
	    luceneService
		    .setIndexPath("D:/user/workspace/search/webPageIndex/");
	    // The id field name matches the url field below, which is the only field both stored and
	    // indexed as a single untokenized term, so a page is identified by its exact URL.
	    luceneService.setItemIdName("url");
	    luceneService
		    .setDocumentConvertor(new DocumentConvertorAdapter<WebPage>() {

			@Override
			public Document object2Document(WebPage obj) {
			    try {
				Document doc = new Document();
				// url is stored and NOT_ANALYZED: it becomes one exact term and is the only value
				// that can be read back from a hit.
				doc.add(new Field("url", obj.getUrl(),
					Field.Store.YES, Field.Index.NOT_ANALYZED));
				// The text fields are ANALYZED with Store.NO: they are searchable through the
				// analyzer's terms, but their text is not kept in the index.
				doc.add(new Field("title", obj.getTitle(),
					Field.Store.NO, Field.Index.ANALYZED));
				doc.add(new Field("keywords", obj.getKeywords(),
					Field.Store.NO, Field.Index.ANALYZED));
				doc.add(new Field("description", obj
					.getDescription(), Field.Store.NO,
					Field.Index.ANALYZED));
				doc.add(new Field("heading", obj.getHeading(),
					Field.Store.NO, Field.Index.ANALYZED));
				doc.add(new Field("body", obj.getBody(),
					Field.Store.NO, Field.Index.ANALYZED));
				return doc;
			    } catch (RuntimeException e) {
				e.printStackTrace();
			    }
			    return null;
			}

			@Override
			public WebPage document2Object(Document doc) {
			    return null;
			}

		    });
	    // init comes after every setter, so the writer starts with the analyzer, path, id name and
	    // convertor already set.
	    luceneService.init();

	    // Creates a pool of 10 connections; the extract calls below need it because getContent
	    // uses the client this sets.
	    pageExtractor.initHttpClient(10);
	    // Each page is fetched synchronously and passed straight to addDocument. If a fetch fails,
	    // extract still returns a WebPage holding only the URL, whose null fields then make the
	    // convertor above return null.
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328447.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328445.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328443.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328439.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328438.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328432.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328431.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328427.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328425.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328379.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328373.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328217.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328215.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328210.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328183.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328177.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328175.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328160.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328156.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/07/7328154.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327477.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327335.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327282.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327279.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327274.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327223.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327222.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327221.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327190.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327176.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327163.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327162.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327160.shtml"));
	    luceneService
		    .addDocument(pageExtractor
			    .extract("http://news.portal.example/guangdong/guangzhou/2010/02/06/7327159.shtml"));
	    // saveRamIndex(true) is called once, after all 34 adds and before destroy runs in finally.
	    luceneService.saveRamIndex(true);
	} finally {
	    // destroy runs even if a fetch or an add throws, and it shuts down the HTTP connection
	    // manager.
	    luceneService.destroy();
	    pageExtractor.destroy();
	}
    }
}
