/*
 * Handles a multipart upload and reports progress to the browser as it goes. `init` resolves the
 * upload helper and handler from the Spring web context, falling back to defaults, and must run
 * before `doPost`. `doPost` first streams the report page to the client. It then lets the handler
 * veto the upload and has the helper save the files while progress is pushed into the session
 * attributes "status" and "script". Finally it calls the handler for each saved file and writes a
 * script block that carries the JSON result. "status" moves from upload to handle to completed,
 * and "script" holds the JavaScript call for the progress display.
 */
package com._21cn.framework.web.upload;

import com._21cn.framework.util.FileUtil;
import com._21cn.framework.util.JsonEncoder;
import com._21cn.framework.util.StringUtil;
import com._21cn.framework.web.upload.ServletFileUploadHelper.UploadFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 文件上传处理的servlet。
 */
public class CommonFileUploadServlet extends HttpServlet {
	private static final long serialVersionUID = 3210853373713593732L;
	/**
	 * Set once in init and shared by every request this servlet serves.
	 */
	private ServletFileUploadHelper uploadHelper = null;
	private UploadHandler handler = null;
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Destroy the servlet.
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * 处理文件上传请求，并向客户端输出处理进度和结果。
	 * @param request   Servlet 请求
	 * @param response  Servlet 响应
	 * @throws ServletException  servlet出错
	 * @throws IOException   文件读写错误
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("begin upload...");

		// The writer below encodes with GBK explicitly, so the declared charset matches the bytes
		// written.
		response.setContentType("text/html; charset=GBK");
		// the report page goes to the output stream too, so the writer is built on that stream
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "GBK"), true);
		// A zero buffer is requested before anything is written, so the report page and each later
		// script block can reach the client when flushed.
		response.setBufferSize(0);
		HttpSession session = request.getSession();
		// The status is set before any output, so a progress reader sees the upload state from the
		// start.
		session.setAttribute("status", "upload");
		// The report page is sent and flushed before the body is parsed, so the client shows it
		// while the upload is still being read.
		showProgressBar(response.getOutputStream());
		response.flushBuffer();
		// On false the body is never read, the client keeps only the report page, and the session
		// status stays "upload".
		if (handler.beforeUpload(request, response) == false) {
			return;
		}

		// The same value is passed as both read and total, so the bar shows full; 2048 gives
		// uploadReport( 2048,2048,"..." ).
		int contentLength = request.getContentLength();
		try {
			ArrayList<String> invalidFiles = new ArrayList<String>();

			// Paths are resolved against the web application's real root, and true renames each
			// saved file. Files that fail the size or type checks are added to invalidFiles
			// instead of raising an error.
			Map<String, UploadFile> files = uploadHelper.saveFileItemWithSessionReport(
					request, getServletContext().getRealPath("/"), invalidFiles, true);

			// This overwrites the progress calls that the session listener appended during
			// parsing.
			String script = uploadHelper.getJsUploadReportFuncName()
					+ "( " + contentLength + "," + contentLength
					+ ",\"正在处理文件\" )";
			session.setAttribute("status", "handle");
			session.setAttribute("script", script);

			// Backslashes in the names become slashes so they are not read as escapes inside the
			// JavaScript string.
			if (invalidFiles.size() > 0) {
				StringBuffer txt = new StringBuffer();
				for (int i = 0; i < invalidFiles.size(); i++) {
					txt.append(invalidFiles.get(i)).append("<br/>");
				}
				script = uploadHelper.getJsShowInvalidFileFuncName()
						+ "( \"" + txt.toString().replace('\\','/') + "<br/>"
						+ "这些文件被丢弃了." + "\" )";
				session.setAttribute("status", "handle");
				session.setAttribute("script", script);
			}

			// The status is set to completed first, so the progress display stops even though no
			// file was saved.
			if ((files == null) || files.size() == 0) {
				session.setAttribute("status", "completed");
				log.error("no any file uplaoded.");
				showError("你没有上传任何文件！", out);
				return;
			}
			Map<String,Object> result = new HashMap<String,Object>();
			// The helper copied the saveFilePath form field into this attribute. It is joined to
			// the file name with no separator, so "img/" and "a.jpg" give "img/a.jpg".
			String urlPrefix = (String) request.getAttribute("saveFilePath");
			if(StringUtil.isEmpty(urlPrefix)){
				urlPrefix = "/";
			}
			for (Iterator<Map.Entry<String, UploadFile>> it = files.entrySet().iterator(); it
					.hasNext();) {
				UploadFile f = it.next().getValue();
				f.setUrl(urlPrefix+f.getFile().getName());
				// A non-null return from the handler replaces the URL in the result. Entries are
				// keyed by form field, so there is one per field.
				Object obj = handler.afterUpload(request, response, f);
				if(obj==null){
					result.put(f.getFieldName(), f.getUrl());
				}else{
					result.put(f.getFieldName(), obj);
				}
				script = uploadHelper.getJsHandleReportFuncName()
						+ "( '正在处理文件：" + f.getFileOldName().replace('\\','/')
						+ "' )";
				session.setAttribute("status", "handle");
				session.setAttribute("script", script);
			}
			script = uploadHelper.getJsUploadReportFuncName() + "( "
					+ contentLength + "," + contentLength + ",\"文件处理完成\" )";
			session.setAttribute("status", "completed");
			session.setAttribute("script", script);
			// The result becomes a JavaScript variable, and the raw saveFilePath attribute is
			// passed alongside it. The completion function receives the returnUrl form field.
			StringBuffer retbuf = new StringBuffer("var uploadedFiles=").append(JsonEncoder.encode(result));
			retbuf.append("\n var uploadFolder=\"").append(request.getAttribute("saveFilePath")).append("\";\n");
			out.println("<script>" + StringUtil.iso2gbk(retbuf.toString())
					+ uploadHelper.getJsUploadCompletedFuncName() + "(\""
					+ (String)request.getAttribute("returnUrl") + "\");</script>");
			response.flushBuffer();
			return;

		} catch (Exception e) {
			e.printStackTrace();
			String msg = e.toString().replace('\\','/');
			log.error("uplaod error:" + msg);
			showError("在处理文件时出错！[" + msg + "]", out);
			String script = uploadHelper.getJsUploadReportFuncName() + "( "
					+ contentLength + "," + contentLength
					+ ",\"在处理文件时出错\" )";
			session.setAttribute("status", "completed");
			session.setAttribute("script", script);
			response.flushBuffer();
		}
	}

	/**
	 * The message is placed inside single quotes in the JavaScript call.
	 */
	private void showError(String message, PrintWriter out) throws IOException {
		out.println("<script>" + uploadHelper.getJsShowErrorFuncName()
				+ "( '" + message + "' );" + "</script>");
		out.flush();
	}

	/**
	 * 将进度报表的内容显示在输出流中。
	 *
	 * @param out
	 *是ServletOutputStream
	 * @throws IOException
	 */
	private void showProgressBar(ServletOutputStream out) throws IOException {
		// The report page path comes from the helper's reportFileName and is resolved under the
		// web application root.
		String reportPage = getServletContext().getRealPath(uploadHelper.getReportFileName());
		log.debug(reportPage);
		FileUtil.putFileToStream(new File(reportPage), out);
		out.flush();
	}

	/**
	 * This throws if no root Spring context exists. An undefined helper bean yields a new default
	 * helper, and a missing or undefined handler bean falls back to the helper's own handler.
	 */
	public void init() throws ServletException {
		WebApplicationContext wac = WebApplicationContextUtils
				.getRequiredWebApplicationContext(getServletContext());
		String uploadHelperName = getServletConfig().getInitParameter(
				"uploadHelper");
		if (StringUtil.isEmpty(uploadHelperName)) {
			uploadHelperName = "servletFileUploadHelper";
		}
		try {
			uploadHelper = (ServletFileUploadHelper) wac
					.getBean(uploadHelperName);
		} catch (BeansException e) {
			// 如果没有被定义为Spring的bean，则容器会抛出异常。
			uploadHelper = new ServletFileUploadHelper();
			log
					.warn(uploadHelperName
							+ " not defined, use default servletFileUploadHelper.");
		}

		String uploadHandlerName = getServletConfig().getInitParameter(
				"uploadHandler");

		if (StringUtil.isEmpty(uploadHandlerName)) {
			log
					.info("no uploadHandler defined, use uploadHandler of servletFileUploadHelper.");
			handler = uploadHelper.getHandler();
		} else {
			try {
				handler = (UploadHandler) wac.getBean(uploadHandlerName);
			} catch (BeansException e) {
				// 如果没有被定义为Spring的bean，则使用uploadHelper的handler
				log.warn(uploadHandlerName
						+ " uploadHandler not defined, use default.");
				handler = uploadHelper.getHandler();
			}
		}
	}

}
