/*
 * Holds a page's fields, with empty-string defaults for all but url and hash, and a last-modified
 * time set at construction. getHash lazily computes an MD5 of text(), which joins title, keywords,
 * description, heading and body with commas, and caches the result. The setters of those five
 * fields clear the cache, so the next call recomputes it.
 */
package com._21cn.framework.search;

import com._21cn.framework.util.StringUtil;

public class WebPage {
	int docId;
	String url;
	String title = "";
	String keywords = "";
	String description = "";
	String heading = "";
	String body = "";	
	String ads = "";	
	String hash = null;
	long lastModified = System.currentTimeMillis();
	
	@Override
	public String toString(){
		return "docId:" + docId + "\n" +
		"title:" + title + "\n" +
		"keywords:" + keywords + "\n" +
		"description:" + description + "\n" +
		"heading:" + heading + "\n" +
		"body:" + body + "\n" +
		"ads:" + ads;
	}
	
	/**
	 * Empty fields still leave their commas, so an all-empty page yields ",,,,".
	 */
	public String text(){
		return title + "," + keywords + "," + description + "," + heading + "," + body;
	}
	
	public String getHash(){
		// The hash is computed at most once between changes to the hashed fields.
		synchronized (this) {
			if(hash == null){
				hash = StringUtil.md5(text());
			}
		}
		return hash;
	}
	
	public int getDocId() {
		return docId;
	}
	public void setDocId(int docId) {
		this.docId = docId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		hash = null;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
		hash = null;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
		hash = null;
	}
	public String getHeading() {
		return heading;
	}
	public void setHeading(String heading) {
		this.heading = heading;
		hash = null;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
		hash = null;
	}

	public String getAds() {
		return ads;
	}

	/**
	 * Ads are not part of text(), so changing them keeps the cached hash.
	 */
	public void setAds(String ads) {
		this.ads = ads;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
