/*
 * Parses a multipart request with commons-fileupload and saves its files. Form fields are copied
 * to request attributes, a save directory is chosen, file parts are filtered by size and
 * extension, and the accepted files are returned keyed by field name. The public overloads all end
 * in saveFileItem(ServletFileUpload, …). The session-report variants attach
 * ProgressSessionReportListener through ProgressFileItemFactory, while the plain variants use
 * DiskFileItemFactory. Settings are bean properties, including the JavaScript function names the
 * servlet emits.
 */
package com._21cn.framework.web.upload;

import com._21cn.framework.util.DateUtil;
import com._21cn.framework.util.FileUtil;
import com._21cn.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ServletFileUploadHelper {

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * This regex must match the whole extension, for example "jpg|png", and the setter lowercases
	 * it. Null turns the check off.
	 */
	private String validFileFormat = null;

	/**
	 * Passed to setSizeMax as the limit for the whole request, and the setter turns negative
	 * values into 0.
	 */
	private long uploadSizeMax = 0;

	/**
	 * This is a per-file limit; 0 turns the check off, and the setter turns negative values into
	 * 0.
	 */
	private int fileSizeMax = 0;

	/**
	 * Bytes between progress reports; the setter replaces any value under 5 KB with 1 MB.
	 */
	private int reportSize = 10 * 1024;

	/**
	 * Parts larger than this go to temporary files in the repository directory instead of memory.
	 */
	private int sizeThreshold = 4 * 1024;

	private String reportFileName = null;

	private String repository = "/tmp";

	/**
	 * Used as the base directory when the caller passes no root path.
	 */
	private String saveFilePath = "/tmp";

	private String jsUploadReportFuncName = "uploadReport";

	private String jsHandleReportFuncName = "alert";

	private String jsShowInvalidFileFuncName = "alert";

	private String jsShowErrorFuncName = "alert";

	private String jsUploadCompletedFuncName = "uploadCompleted";

	private UploadHandler handler = new UploadHandlerAdaptor();

	/**
	 * Describes one saved file. The URL setter is package-private, so only code in this package
	 * sets it.
	 */
	public static class UploadFile {
		String fieldName = null;

		String fileOldName = null;

		String url = null;

		File file = null;

		public String getFieldName() {
			return fieldName;
		}

		public File getFile() {
			return file;
		}

		public String getFileOldName() {
			return fileOldName;
		}

		public String getUrl() {
			return url;
		}

		void setUrl(String url){
			this.url = url;
		}
	}

	public Map<String, UploadFile> saveFileItemWithSessionReport(
			HttpServletRequest request, String saveRootPath,
			List<String> invalidFiles) throws FileUploadException, Exception {
		return saveFileItemWithSessionReport(request, saveRootPath, invalidFiles, false);
	}

	public Map<String, UploadFile> saveFileItemWithSessionReport(
			HttpServletRequest request, String saveRootPath,
			List<String> invalidFiles,boolean rename) throws FileUploadException, Exception {

		ProgressSessionReportListener listener = new ProgressSessionReportListener(
				request.getSession());
		return saveFileItemWithReport(listener, request, saveRootPath,
				invalidFiles, rename);
	}

	public Map<String, UploadFile> saveFileItemWithReport(
			ProgressListener listener, HttpServletRequest request,
			String saveRootPath, List<String> invalidFiles, boolean rename)
			throws FileUploadException, Exception {

		// The request length is handed to the factory so the listener knows the total.
		ProgressFileItemFactory factory = new ProgressFileItemFactory(listener,
				request.getContentLength());

		factory.setSizeThreshold(this.getSizeThreshold());
		factory.setRepository(new File(this.getRepository()));
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(this.getUploadSizeMax());
		return saveFileItem(upload, request, saveRootPath, invalidFiles, rename);
	}

	public Map<String, UploadFile> saveFileItem(HttpServletRequest request,
			String saveRootPath, List<String> invalidFiles)
			throws FileUploadException, Exception {

		return saveFileItem(request,saveRootPath, invalidFiles, false);
	}

	public Map<String, UploadFile> saveFileItem(HttpServletRequest request,
			String saveRootPath, List<String> invalidFiles,boolean rename)
			throws FileUploadException, Exception {

		DiskFileItemFactory factory = new DiskFileItemFactory();

		factory.setSizeThreshold(this.getSizeThreshold());
		factory.setRepository(new File(this.getRepository()));
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(this.getUploadSizeMax());
		return saveFileItem(upload, request, saveRootPath, invalidFiles, rename);
	}

	public Map<String, UploadFile> saveFileItem(ServletFileUpload upload,
			HttpServletRequest request, String saveRootPath,
			List<String> invalidFiles, boolean rename) throws FileUploadException,
			Exception {

		log.debug("start parseRequest");
		// This call reads the whole body, and progress reports happen inside it.
		List<FileItem> items = upload.parseRequest(request);
		log.debug("end parseRequest");
		// Form fields are copied first, so saveFilePath is known before any file is written,
		// whatever the field order.
		for (Iterator<FileItem> iter = items.iterator(); iter.hasNext();) {
			FileItem item = iter.next();
			if (item.isFormField()) {
				String name = item.getFieldName();
				String value = item.getString();
				request.setAttribute(name, value);
			}
		}
		// A root of "/web" and a field value of "img" give "/web/img". With no field the root is
		// used, and with no root saveFilePath is used.
		String filePath = (String)request.getAttribute("saveFilePath");
		String requestPath = filePath;
		if(filePath!=null&&saveRootPath!=null){
			filePath = (saveRootPath +"/"+filePath).replaceAll("//","/");
		}
		else if(filePath!=null&&saveRootPath==null){
			filePath = (this.getSaveFilePath()+"/"+filePath).replaceAll("//","/");
		}
		else if(filePath==null&&saveRootPath!=null){
			filePath = saveRootPath;
		}
		else if(filePath==null&&saveRootPath==null){
			filePath = this.getSaveFilePath();
		}
		// The resolved directory must be the base or lie under it. Root "/web" with field "../etc"
		// resolves to "/etc", and a FileUploadException is thrown.
		if (requestPath != null) {
			String basePath = (saveRootPath != null) ? saveRootPath : this.getSaveFilePath();
			if (basePath != null && !isWithinDirectory(basePath, filePath)) {
				throw new FileUploadException("saveFilePath is outside the upload directory");
			}
		}
		File realPathObj = new File(filePath);
		// A missing directory is created together with its parents.
		if (!realPathObj.exists()) {
			realPathObj.mkdirs();
		}

		// A TreeMap sorts entries by field name, and a later part with the same field replaces an
		// earlier one.
		Map<String, UploadFile> files = new TreeMap<String, UploadFile>();
		for (Iterator<FileItem> iter = items.iterator(); iter.hasNext();) {
			FileItem item = iter.next();
			if (item.isFormField()) {
				continue;
			}

			// The client may send a full path. Backslashes are normalized and only the last
			// component is kept, and an empty name, as from a file input left blank, is skipped.
			String fileName = item.getName().replace('\\', '/');
			log.debug("fileName1:" + StringUtil.gbk2iso(fileName));
			fileName = FileUtil.unixRegFileName(new File(fileName).getName());
			log.debug("fileName2:" + StringUtil.gbk2iso(fileName));
			if ((fileName == null) || (fileName.length() == 0)) {
				continue;
			}

			// Rejected files become messages in invalidFiles instead of errors, so the remaining
			// files are still saved.
			if (this.fileSizeMax > 0) {
				if (item.getSize() > this.fileSizeMax) {
					invalidFiles.add(fileName + " 的文件大小:" + item.getSize()
							+ "已超过最大值: " + this.fileSizeMax);
					continue;
				}
			}

			if (this.validFileFormat != null) {
				if (!FileUtil.getFileType(fileName).matches(
						this.validFileFormat)) {
					invalidFiles.add(fileName + " 的格式不是有效格式! ");
					continue;
				}
			}

			UploadFile uploadFile = new UploadFile();
			uploadFile.fieldName = item.getFieldName();
			uploadFile.fileOldName = fileName;
			// With rename, the name becomes a yyyyMMddHHmmss timestamp, an underscore, a random
			// number string, a dot and the original extension.
			String saveName = fileName;
			if(rename)
				saveName = makeName(fileName);
			uploadFile.file = new File(filePath + File.separator
					+ StringUtil.gbk2iso(saveName));
			log.debug("uploadedFile:" + uploadFile.file.getAbsolutePath());
			// The part is written to the target file.
			item.write(uploadFile.file);
			files.put(uploadFile.fieldName, uploadFile);

		}

		log.debug("end saveFileItem");
		return files;
	}

	public boolean beforeUpload(HttpServletRequest request,
			HttpServletResponse response) {
		return handler.beforeUpload(request, response);
	}

	/**
	 * The handler's return value is discarded here.
	 */
	public void afterUpload(HttpServletRequest request,
			HttpServletResponse response, UploadFile file) {
		handler.afterUpload(request, response, file);
	}

	/**
	 * Canonical paths resolve ".." before comparing. The separator-ended prefix keeps "/web2" from
	 * counting as inside "/web".
	 */
	private static boolean isWithinDirectory(String basePath, String path) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private String makeName(String fileName) {
		String now = DateUtil.getCurrentTime("yyyyMMddHHmmss");
		return now + "_"
				+ StringUtil.getRandomNumberString(100000, 5) + "."
				+ FileUtil.getFileType(fileName);
	}

	/**
	 * 与客户端同步进度报表内容
	 */
	private class ProgressSessionReportListener implements ProgressListener {

		private HttpSession session = null;

		/**
		 * Starting at -1 means the first update always reports.
		 */
		private int reportTimes = -1;

		private int readSize = 0;

		public ProgressSessionReportListener(HttpSession session) {
			this.session = session;
		}

		/**
		 * Bytes are accumulated and a report is made when readSize/reportSize reaches a new step
		 * or the total is reached. With reportSize 10240 and 4096-byte writes, 4096 reports, 8192
		 * is skipped and 12288 reports. A content length of -1 makes every update report.
		 */
		public void update(int pBytesRead, int pContentLength, String fileName) {
			readSize += pBytesRead;
			int mTimes = readSize / getReportSize();

			if ((reportTimes == mTimes) && (readSize < pContentLength)) {
				return;
			}
			reportTimes = mTimes;

			fileName = fileName.replace('\\', '/');
			String script = getJsUploadReportFuncName() + "( " + readSize + ","
					+ pContentLength + ",\"" + fileName + "\" );\n";

			// Calls are appended rather than replaced, so a reader gets every pending report. The
			// read-modify-write is locked on the session object.
			synchronized (session) {
				session.setAttribute("status", "upload");

				String oldScript = (String) session.getAttribute("script");
				if ((oldScript == null) || (oldScript.length() == 0)) {
					session.setAttribute("script", script);
				} else {
					session.setAttribute("script", oldScript + script);
				}
			}
		}

	}

	public String getValidFileFormat() {
		return validFileFormat;
	}

	public void setValidFileFormat(String validFileFormat) {
		if (validFileFormat != null) {
			validFileFormat = validFileFormat.toLowerCase();
		}
		this.validFileFormat = validFileFormat;
	}

	public int getFileSizeMax() {
		return fileSizeMax;
	}

	public void setFileSizeMax(int fileSizeMax) {
		if (fileSizeMax < 0) {
			fileSizeMax = 0;
		}
		this.fileSizeMax = fileSizeMax;
	}

	public int getReportSize() {
		return reportSize;
	}

	public void setReportSize(int reportSize) {
		if (reportSize < 5 * 1024) {
			reportSize = 1024 * 1024;
		}
		this.reportSize = reportSize;
	}

	public long getUploadSizeMax() {
		return uploadSizeMax;
	}

	public void setUploadSizeMax(long uploadSizeMax) {
		if (uploadSizeMax < 0) {
			uploadSizeMax = 0;
		}
		this.uploadSizeMax = uploadSizeMax;
	}

	public int getSizeThreshold() {
		return sizeThreshold;
	}

	public void setSizeThreshold(int sizeThreshold) {
		this.sizeThreshold = sizeThreshold;
	}

	public String getJsUploadReportFuncName() {
		return jsUploadReportFuncName;
	}

	public void setJsUploadReportFuncName(String jsUploadReportFuncName) {
		this.jsUploadReportFuncName = jsUploadReportFuncName;
	}

	public String getJsShowErrorFuncName() {
		return jsShowErrorFuncName;
	}

	public void setJsShowErrorFuncName(String jsShowErrorFuncName) {
		this.jsShowErrorFuncName = jsShowErrorFuncName;
	}

	public String getJsShowInvalidFileFuncName() {
		return jsShowInvalidFileFuncName;
	}

	public void setJsShowInvalidFileFuncName(String jsShowInvalidFileFuncName) {
		this.jsShowInvalidFileFuncName = jsShowInvalidFileFuncName;
	}

	public String getReportFileName() {
		return reportFileName;
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	public String getJsHandleReportFuncName() {
		return jsHandleReportFuncName;
	}

	public void setJsHandleReportFuncName(String jsHandleReportFuncName) {
		this.jsHandleReportFuncName = jsHandleReportFuncName;
	}

	public String getJsUploadCompletedFuncName() {
		return jsUploadCompletedFuncName;
	}

	public void setJsUploadCompletedFuncName(String jsUploadCompletedFuncName) {
		this.jsUploadCompletedFuncName = jsUploadCompletedFuncName;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public UploadHandler getHandler() {
		return handler;
	}

	public void setHandler(UploadHandler handler) {
		this.handler = handler;
	}
}
