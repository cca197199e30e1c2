/*
 * Hooks called around an upload: beforeUpload can stop the request, and afterUpload's non-null
 * result replaces a file's URL.
 */
package com._21cn.framework.web.upload;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UploadHandler {
   boolean beforeUpload(HttpServletRequest request, HttpServletResponse response);
   Object afterUpload(HttpServletRequest request, HttpServletResponse response, ServletFileUploadHelper.UploadFile file);
}
