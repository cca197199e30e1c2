/*
 * Reports write progress for uploaded file parts. For a file part, the output stream that
 * commons-fileupload writes into is wrapped so each write passes its byte count, the whole request
 * length and the file name to the listener. Form fields get the unwrapped stream.
 */
package com._21cn.framework.web.upload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class ProgressFileItem extends DiskFileItem {

	private static final long serialVersionUID = -4520507300788455093L;
	private String fileName;
	/**
	 * This is the length of the whole request, not of this part.
	 */
	private int contentLength;
	private ProgressListener listener;

	public ProgressFileItem(String fieldName, String contentType,
			boolean isFormField, String fileName, int sizeThreshold,
			File repository, int contentLength, ProgressListener listener) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold,
				repository);
		this.fileName = fileName;
		this.contentLength = contentLength;
		this.listener = listener;
	}

	public void setListener(ProgressListener l) {
		this.listener = l;
	}

	/**
	 * Commons-fileupload copies part data through this stream, so the wrapper sees every byte
	 * written.
	 */
	public OutputStream getOutputStream() throws IOException {

		OutputStream out = super.getOutputStream();
		if (this.isFormField()) {
			return out;
		}
		return new ReportOutputStream(out, this);
	}

	public class ReportOutputStream extends OutputStream {

		OutputStream out;
		ProgressFileItem item;
		boolean reportSingleChar = false;

		public ReportOutputStream(OutputStream out, ProgressFileItem fileItem) {
			this.out = out;
			this.item = fileItem;
		}

		public void write(int c) throws IOException {

			out.write(c);
			// Each call reports its own count, and the listener decides how often to publish.
			listener.update(1, contentLength, fileName);
		}

		public void write(byte[] b, int off, int len) throws IOException {

			out.write(b, off, len);
			listener.update(len, contentLength, fileName);
		}

		public void flush() throws IOException {
			out.flush();
		}

		public void write(byte[] b) throws IOException {
			// Routing through the three-argument write reports the count once, not per byte.
			this.write(b, 0, b.length);
		}

		public void close() throws IOException {
			if (out != null) {
				out.close();
			}
		}

	}
}
