/*
 * Collects the plain text of the nodes it visits during an HTML Parser traversal. It skips text
 * inside script and style elements and, unless extraLinks is set, inside links. visitTag and
 * visitEndTag set the flags that visitStringNode reads, so this state carries across the whole
 * traversal. One visitor can therefore gather text from many tags into a single buffer, as the
 * extractor does for headings and for the body.
 */
package com._21cn.framework.search.spider;

import java.util.HashMap;
import java.util.Map;

import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.Translate;
import org.htmlparser.visitors.NodeVisitor;

public class WebPageTextExtractingVisitor extends NodeVisitor {

    private StringBuilder textAccumulator;
    private boolean preTagBeingProcessed = false;
    private boolean inScript = false;
    private boolean inStyle = false;
    private boolean inLink = false;

    private boolean extraLinks = false;
    private Map<String, String> linkMap = new HashMap<String, String>();

    public WebPageTextExtractingVisitor() {
	textAccumulator = new StringBuilder();
	preTagBeingProcessed = false;
    }

    /**
     * Clears the text only; the flags and linkMap keep their values.
     */
    public void reset() {
	textAccumulator.setLength(0);
    }

    public String getExtractedText() {
	return textAccumulator.toString();
    }

    @Override
    public void visitStringNode(Text stringNode) {
	// With extraLinks set, link text is kept in the buffer as well as recorded in linkMap.
	if (inStyle || inScript || (inLink && !extraLinks)) {
	    return;
	}

	String text = stringNode.getText();
	if (!preTagBeingProcessed) {
	    // Inside PRE the raw text is kept; elsewhere entities are decoded and non-breaking spaces
	    // become ordinary spaces.
	    text = Translate.decode(text);
	    text = replaceNonBreakingSpaceWithOrdinarySpace(text);
	}

	// text already collected is not appended again
	if (textAccumulator.indexOf(text) <= -1) {
	    textAccumulator.append(text);
	}
    }

    private String replaceNonBreakingSpaceWithOrdinarySpace(String text) {
	return text.replace('\u00A0', ' ');
    }

    @Override
    public void visitTag(Tag tag) {
	if (isPreTag(tag)) {
	    preTagBeingProcessed = true;
	}
	if (isLinkTag(tag)) {
	    inLink = true;
	    if (extraLinks) {
		LinkTag link = (LinkTag) tag;
		// The map is keyed by link URL, so a repeated URL keeps the text of its last occurrence.
		linkMap.put(link.getLink(), link.getLinkText());
	    }
	}
	if (isStyleTag(tag)) {
	    inStyle = true;
	}
	if(isScriptTag(tag)){
	    inScript=true;
	}
    }

    @Override
    public void visitEndTag(Tag tag) {
	if (isPreTag(tag)) {
	    preTagBeingProcessed = false;
	}
	if (isLinkTag(tag)) {
	    inLink = false;
	}
	if (isStyleTag(tag)) {
	    inStyle = false;
	}
	if(isScriptTag(tag)){
	    inScript = false;
	}
    }

    private boolean isLinkTag(Tag tag) {
	return tag.getTagName().equals("A");
    }

    private boolean isPreTag(Tag tag) {
	return tag.getTagName().equals("PRE");
    }

    private boolean isScriptTag(Tag tag) {
	return tag.getTagName().equals("SCRIPT");
    }

    private boolean isStyleTag(Tag tag) {
	return tag.getTagName().equals("STYLE");
    }

    /**
     * 是否需要获取超链接文字和链接地址
     * 
     * @return the extraLinks
     */
    public boolean isExtraLinks() {
	return extraLinks;
    }

    /**
     * @param extraLinks
     *            the extraLinks to set
     */
    public void setExtraLinks(boolean extraLinks) {
	this.extraLinks = extraLinks;
    }

    /**
     * @return the linkMap
     */
    public Map<String, String> getLinkMap() {
	return linkMap;
    }

}
