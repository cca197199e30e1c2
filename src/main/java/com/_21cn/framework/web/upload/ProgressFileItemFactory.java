/*
 * Builds a ProgressFileItem for every part, giving each the same listener and request length. The
 * size threshold and repository come from the inherited factory settings, which callers set after
 * construction.
 */
package com._21cn.framework.web.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class ProgressFileItemFactory extends DiskFileItemFactory {

	private ProgressListener listener;
	private int contentLength;

	public FileItem createItem(String fieldName, String contentType,
			boolean isFormField, String fileName) {
		ProgressFileItem item = new ProgressFileItem(fieldName, contentType,
				isFormField, fileName, this.getSizeThreshold(), this
						.getRepository(), contentLength, listener);
		item.setListener(listener);
		return item;
	}

	public ProgressListener getListener() {
		return listener;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public ProgressFileItemFactory(ProgressListener l, int len) {
		super();
		listener = l;
		contentLength = len;
	}
}
