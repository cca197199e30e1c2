/*
 * Turns an HTML page into a WebPage by parsing it with HTML Parser. The title and the keywords and
 * description meta tags are copied directly. Heading tags feed one text-collecting visitor, while
 * paragraph and div tags feed another, and the two visitors' text becomes the heading and the
 * body. The single shared instance is reached through getInstance, and the protected constructor
 * lets HttpClientWebPageExtractor reuse the parsing step while supplying the HTML itself.
 */
package com._21cn.framework.search.spider;

import com._21cn.framework.search.WebPage;
import com._21cn.framework.search.WebPageExtractor;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlParserWebPageExtractor implements WebPageExtractor {

    private static WebPageExtractor instance = new HtmlParserWebPageExtractor();

    public static WebPageExtractor getInstance() {
	return instance;
    }

    protected HtmlParserWebPageExtractor() {
    }

    public void destroy() {
    }

    /**
     * Fills the page's title, keywords, description, heading and body from
     * the parsed html.
     * 
     * @param page
     * @param parser
     * @return
     */
    @SuppressWarnings("unchecked")
    protected WebPage extract(WebPage page, Parser parser) {
	try {
	    WebPageTextExtractingVisitor headingVisitor = new WebPageTextExtractingVisitor();
	    WebPageTextExtractingVisitor bodyVisitor = new WebPageTextExtractingVisitor();
	    OrFilter orFilter = new OrFilter();
	    orFilter.setPredicates(new NodeFilter[] {
		    new NodeClassFilter(TitleTag.class),
		    new NodeClassFilter(MetaTag.class),
		    new NodeClassFilter(HeadingTag.class),
		    new NodeClassFilter(ParagraphTag.class),
		    new NodeClassFilter(Div.class) });
	    // Nested matches are returned too, so a paragraph inside a div is visited both as part of
	    // the div and on its own. The body visitor skips text it already holds, which keeps such
	    // text from being repeated.
	    NodeList list = parser.extractAllNodesThatMatch(orFilter);

	    for (int i = 0; i < list.size(); i++) {

		Node tag = list.elementAt(i);
		if (tag instanceof TitleTag) {
		    // If several title tags match, the last one wins.
		    page.setTitle(((TitleTag) tag).getTitle());
		} else if (tag instanceof MetaTag) {
		    MetaTag meta = (MetaTag) tag;
		    String metaname = meta.getMetaTagName();
		    if (metaname != null) {
			// Meta names are compared case-sensitively, so only the lowercase names keywords and
			// description are copied.
			if (metaname.equals("keywords")) {
			    page.setKeywords(meta.getMetaContent());
			} else if (metaname.equals("description")) {
			    page.setDescription(meta.getMetaContent());
			}
		    }
		} else if (tag instanceof HeadingTag) {
		    tag.accept(headingVisitor);
		} else {
		    tag.accept(bodyVisitor);
		}
	    }

	    page.setHeading(headingVisitor.getExtractedText());
	    page.setBody(bodyVisitor.getExtractedText());

	    return page;
	} catch (ParserException e) {
	    e.printStackTrace();
	}
	return page;
    }

    @Override
    public WebPage extract(String url) {
	WebPage p = new WebPage();
	p.setUrl(url);

	try {
	    // Here HTML Parser fetches the URL itself and decodes the content as GBK.
	    Parser parser = new Parser(url);
	    parser.setEncoding("GBK");
	    extract(p, parser);
	} catch (ParserException e) {
	    e.printStackTrace();
	}
	return p;
    }

    public String extractAllText(String url) {
	// Returns the visible text of the whole page, with non-breaking spaces turned into ordinary
	// spaces and link URLs left out.
	StringBean sb = new StringBean();
	sb.setReplaceNonBreakingSpaces(true);
	sb.setLinks(false);
	sb.setURL(url);
	return sb.getStrings();
    }

}
