package com._21cn.framework.base.util.excel;

import com._21cn.framework.base.db.BaseService;
import com._21cn.framework.util.DateUtil;
import com._21cn.framework.util.FileUtil;
import com._21cn.framework.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Part;

import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractExcelImporter<T> extends ExcelSupport<T> {

	/**
	 * 将excel文件转换为Java bean列表
	 * 
	 * @param xlsFile
	 *            Excel文件
	 * @param cls
	 *            将用于创建bean的Java类对象
	 * @return List bean列表
	 * @throws Exception
	 *             异常
	 */
	public abstract List<T> excelFile2ObjectList(File xlsFile, Class<T> cls)
			throws Exception;

	/**
	 * 获得上传的待解析的文件的临时存储路径
	 * 
	 * @return String
	 */
	protected String getUploadTempSavePath() {
		return "/tmp/";
	}

	/**
	 * 验证MultipartFile is Excel file or not
	 * 
	 * @param file
	 *            待验证的MultipartFile
	 * @return true文件有效，否则为false
	 */
	public boolean validateFile(MultipartFile file) {

		if (file.isEmpty()) {
			log.error("empty file:" + file.getName());
			return false;
		}

		// 5120000 bytes is 5000 × 1024. Zero-size uploads are rejected here, while the Part
		// variant accepts them.
		if (file.getSize() <= 0 || file.getSize() > 5120000L) {
			log.error("file:" + file.getName() + ", orginalFileName:"
					+ file.getOriginalFilename() + ", size:" + file.getSize());
			return false;
		}

		// 文件类型验证
		String fileName = file.getOriginalFilename().toLowerCase();

		log.debug("file:" + file.getName() + ", orginalFileName:" + fileName);
		// Only the original file name's extension is checked, case-insensitively. The content is
		// not inspected.
		if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx"))
			return false;

		return true;
	}

	public String getOriginalFileName(Part part) {
		if (part == null) {
			log.error("invalid part");
			return null;
		}

		String str = part.getHeader("content-disposition");

		if (StringUtil.isEmpty(str)) {
			log.error("no content-disposition header");
			return null;
		}
		// Takes the text between filename=" and the next quote. Returns null when the header is
		// missing or empty.
		return StringUtil.subString(str, "filename=\"", "\"");
	}

	/**
	 * 验证part is Excel file or not
	 * 
	 * @param file
	 *            待验证的part对象
	 * @return true文件有效，否则为false
	 */
	public boolean validateFile(Part file) {

		if (file == null) {
			log.error("invalid part");
			return false;
		}

		if (file.getSize() < 0 || file.getSize() > 5120000L) {
			log.error("invalid file size:" + file.getSize());
			return false;
		}

		// 文件名、扩展名有效性验证
		String fileName = this.getOriginalFileName(file);
		if (StringUtil.isEmpty(fileName)) {
			log.error("invalid file name:" + fileName);
			return false;
		}

		String extName = FileUtil.getFileType(fileName);
		if (!extName.equalsIgnoreCase("xls")
				&& !extName.equalsIgnoreCase("xlsx")) {
			return false;
		}

		return true;
	}

	/**
	 * 将multipart file(excel file)对象转换为Java bean list
	 * 
	 * @param file
	 *            要转换的file
	 * @param clazz
	 *            生成bean的对象类型
	 * @return 生成的bean list
	 * @throws Exception
	 *             异常
	 */
	public List<T> multipartFile2ObjectList(MultipartFile file, Class<T> clazz)
			throws Exception {

		// Returns null when validation fails, which is distinct from an empty list returned by the
		// parser.
		if (this.validateFile(file) == false) {
			log.error("validateFile failed: name:" + file.getName()
					+ ",orginalFileName:" + file.getOriginalFilename());
			return null;
		}

		File xlsFile = null;
		try {
			// 获得扩展名
			String oFileName = file.getOriginalFilename();
			String extName = FileUtil.getFileType(oFileName);

			// The temp file is new in the upload directory: a timestamp to the second, a unique
			// part and the original extension.
			xlsFile = File.createTempFile(DateUtil.getCurrentTime("yyyyMMddHHmmss"), "." + extName,
					new File(getUploadTempSavePath()));
			file.transferTo(xlsFile);

			return this.excelFile2ObjectList(xlsFile, clazz);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// The temp file is removed whether parsing succeeds or throws. Errors are logged and
			// then rethrown.
			if (xlsFile != null)
				xlsFile.delete();
		}
	}

	/**
	 * 将file part对象转换为Java bean list
	 * 
	 * @param file
	 *            要转换的file部分
	 * @param clazz
	 *            生成bean的对象类型
	 * @return 生成的bean list
	 * @throws Exception
	 *             异常
	 */
	public List<T> partFile2ObjectList(Part file, Class<T> clazz)
			throws Exception {

		if (!this.validateFile(file)) {
			log.error("validateFile failed: file:" + file.getName());
			return null;
		}

		File xlsFile = null;
		try {
			// 获得扩展名
			String oFileName = this.getOriginalFileName(file);
			String extName = FileUtil.getFileType(oFileName);

			// The temp file is new in the upload directory and is deleted whether the write
			// succeeds or not.
			xlsFile = File.createTempFile(DateUtil.getCurrentTime("yyyyMMddHHmmss"), "." + extName,
					new File(this.getUploadTempSavePath()));
			file.write(xlsFile.getPath());

			return this.excelFile2ObjectList(xlsFile, clazz);
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			if (xlsFile != null)
				xlsFile.delete();
		}
	}

	/**
	 * 批量插入
	 * 
	 * @param list
	 *            待导入的数据对象列表
	 * @param service
	 *            提供数据导入到数据库的Service
	 * @param validators
	 *            数据对象的验证器
	 * @return 最终导入的数据条目个数
	 */
	public int importObjectList(List<T> list, BaseService<T> service,
			Validator... validators) {
		return importObjectList(20, list, service, validators);
	}

	/**
	 * 批量插入
	 * 
	 * @param batchSize
	 *            批量导入单批次的数据数量，默认为20
	 * @param list
	 *            待导入的数据对象列表
	 * @param service
	 *            提供数据导入到数据库的Service
	 * @param validators
	 *            数据对象的验证器
	 * @return 最终导入的数据条目个数
	 */
	public int importObjectList(int batchSize, List<T> list,
			BaseService<T> service, Validator... validators) {

		// A null or empty list returns 0 without touching the service.
		if (list == null || list.size() == 0) {
			log.warn("no data in list");
			return 0;
		}
		int size = list.size();
		int count = 0;
		List<T> validList = new ArrayList<T>();
		for (int i = 0; i < size; i++) {
			T obj = list.get(i);
			// Every non-null validator runs on the row, and the row is skipped if any of them
			// reports an error. The row number logged is the list index counted from 0.
			if (validators != null) {
				DirectFieldBindingResult errors = new DirectFieldBindingResult(
						obj, "obj-" + i);

				for (Validator v : validators) {
					if (v != null) {
						v.validate(obj, errors);
					}
				}
				if (errors.hasErrors()) {
					log.warn("row:" + i + ", validate failed:"
							+ errors.toString());
					continue;
				}
			}

			validList.add(obj);
			count++;
		}

		try {
			log.debug("valid obj count:" + count);

			// On success the count is what batchInsert reports. If it throws, the error is
			// logged and passed on.
			count = service.batchInsert(batchSize, validList);

		} catch (Exception e) {
			e.printStackTrace();
			log.warn(e);

			throw e;
		}

		return count;
	}

}
