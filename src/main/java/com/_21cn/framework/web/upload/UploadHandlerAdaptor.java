/*
 * Default handler that lets every upload proceed and returns null, so the servlet reports each
 * file's URL unchanged.
 */
package com._21cn.framework.web.upload;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadHandlerAdaptor implements UploadHandler {

	public boolean beforeUpload(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	public Object afterUpload(HttpServletRequest request,
			HttpServletResponse response, ServletFileUploadHelper.UploadFile file) {
		return null;
	}

}
