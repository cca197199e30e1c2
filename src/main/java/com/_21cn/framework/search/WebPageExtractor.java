/*
 * Contract for building a WebPage from an HTML string.
 */
package com._21cn.framework.search;

public interface WebPageExtractor {
	WebPage extract(String html);
}
