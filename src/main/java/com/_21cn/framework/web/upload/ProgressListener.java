/*
 * Receives byte counts as upload parts are written to disk.
 */
package com._21cn.framework.web.upload;

public interface ProgressListener {
	public void update(int pBytesRead, int pContentLength, String fileName);

}
