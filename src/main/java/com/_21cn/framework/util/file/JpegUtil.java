/*
 * Reads JPEG metadata with the metadata-extractor library, picks a fixed set of camera and image
 * properties under Chinese labels, and writes BufferedImages as JPEG at a chosen quality. The
 * String and File overloads lead into getJpegMeta(File) and getBaseExif(Metadata). All three save
 * overloads lead into the ImageOutputStream version, which closes that stream when it is done.
 */
package com._21cn.framework.util.file;

import com._21cn.framework.util.FileUtil;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

public class JpegUtil {
	private static Logger log = Logger.getLogger(JpegUtil.class);
	/**
	 * A null name, or a type other than jpg or jpeg (case ignored), gives null without touching
	 * the file.
	 */
	public static Metadata getJpegMeta(String fileName){
		if(fileName==null){
			return null;
		}
		String fileType = FileUtil.getFileType(fileName);
		if(!"jpg".equalsIgnoreCase(fileType) && !"jpeg".equalsIgnoreCase(fileType)){
			return null;
		}
		File jpegFile = new File(fileName);
		
		return getJpegMeta(jpegFile);
	}
	/**
	 * Only JpegProcessingException is mapped to null; any other exception propagates.
	 */
	public static Metadata getJpegMeta(File jpegFile){

		try {
			return JpegMetadataReader.readMetadata(jpegFile);
		} catch (JpegProcessingException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static HashMap<String,Object> getBaseExif(String jpegFileName){
		return getBaseExif(getJpegMeta(jpegFileName));
	}
	public static HashMap<String,Object> getBaseExif(File jpegFile){
		return getBaseExif(getJpegMeta(jpegFile));
	}
	@SuppressWarnings("unchecked")
	public static HashMap<String,Object> getBaseExif(Metadata data){
		if(data==null){
			return null;
		}
		HashMap<String,Object> info = new HashMap<String, Object>();
		Iterator<Directory> directories = data.getDirectoryIterator();
		while (directories.hasNext()){
			Directory directory = directories.next();
			String dName= directory.getName();
			// Only directories named Exif or Jpeg are scanned, with the name compared ignoring
			// case.
			if("Exif".equalsIgnoreCase(dName) || "Jpeg".equalsIgnoreCase(dName)){
				Iterator<Tag> tags = directory.getTagIterator();
				while (tags.hasNext()){
					Tag tag = tags.next();
					String tagName = tag.getTagName();
					// Tags are matched by substring, so one label can receive several tags. For
					// example, an Exposure Time tag and a Shutter Speed Value tag both go to the
					// shutter label, and whichever is iterated last wins.
					try {
						if(tagName.trim().equalsIgnoreCase("make")){//相机品牌
							info.put("相机品牌", tag.getDescription());
						}
						if(tagName.trim().equalsIgnoreCase("Model")){//相机型号
							info.put("相机型号", tag.getDescription());
						}
						if(tagName.trim().indexOf("Aperture Value")>=0){//光圈
							info.put("光圈", tag.getDescription());
						}
						if(tagName.trim().indexOf("Shutter")>=0 || tagName.trim().indexOf("Exposure Time")>=0){//快门
							info.put("快门", tag.getDescription());
						}
						if(tagName.trim().toUpperCase().indexOf("FOCAL LENGTH")>=0){//焦距
							info.put("焦距", tag.getDescription());
						}
						if(tagName.trim().toUpperCase().indexOf("FLASH MODE")>=0 || tagName.trim().toUpperCase().equals("FLASH")){//闪光灯
							info.put("闪光灯", tag.getDescription());
						}
						// The first space-separated word of the description is parsed, so "1600
						// pixels" stores 1600. A non-numeric word throws NumberFormatException,
						// which the catch for MetadataException does not cover.
						if(tagName.trim().indexOf("Image Width")>=0){//宽
							String widePixels = tag.getDescription();
							String[] strs = widePixels.split(" ");
							info.put("宽象素", Integer.valueOf(strs[0].trim()));
						}
						if(tagName.trim().indexOf("Image Height")>=0){//高
							String widePixels = tag.getDescription();
							String[] strs = widePixels.split(" ");
							info.put("高象素", Integer.valueOf(strs[0].trim()));
							
						}
						// Any tag name containing Date/Time matches, so when several do, the last
						// one read is kept.
						if(tagName.trim().indexOf("Date/Time")>=0){//时间
							info.put("拍摄时间", tag.getDescription());
						}
						if(tagName.trim().indexOf("Scene")>=0){//镜头
							info.put("镜头", tag.getDescription());
						}
						// Here the whole description must be an integer, unlike the width, height
						// and precision cases that take only the first word.
						if(tagName.trim().indexOf("Number of Components")>=0){//通道数
							info.put("通道数",Integer.valueOf(tag.getDescription()));
						}
						if(tagName.trim().indexOf("Data Precision")>=0){//数据精度
							String widePixels = tag.getDescription();
							String[] strs = widePixels.split(" ");
							info.put("数据精度", Integer.valueOf(strs[0].trim()));
						}
					} catch (MetadataException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return info;
		
	}
	
	/**
	 * IOExceptions are logged, not thrown; the stream created here is closed by the overload it is
	 * passed to.
	 */
	public static void saveJpegFile(BufferedImage image, File outfile, float quality) {  
		try {
			outfile.delete(); // the stream writes over the file without truncating it
			ImageOutputStream out = ImageIO.createImageOutputStream(outfile);
			saveJpegFile(image, out, quality);
		} catch (IOException e) {
			log.error("saveJpegFile error:" + e );
			e.printStackTrace();
		}
	}
	/**
	 * The wrapping ImageOutputStream is closed by the core overload; errors are logged and not
	 * thrown.
	 */
	public static void saveJpegFile(BufferedImage image, OutputStream outstream, float quality) {  
		try {
			ImageOutputStream out = ImageIO.createImageOutputStream(outstream);
			saveJpegFile(image, out, quality);
		} catch (IOException e) {
			log.error("saveJpegFile error:" + e );
			e.printStackTrace();
		}
	}
	/**
	 * Uses the first JPEG writer ImageIO offers. A quality outside 0..1, such as 1.5 or -0.2, is
	 * replaced by 1.0, the highest quality.
	 */
	public static void saveJpegFile(BufferedImage image, ImageOutputStream out, float quality) throws IOException {  

		ImageWriter writer = null;
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
		if (iter.hasNext()) {  
			writer = iter.next();  
		} 
		writer.setOutput(out);
		if (quality > 1.0f || quality < 0.0f) {  
			quality = 1.0f;  
		}  
		ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());  
		iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);  
		iwparam.setCompressionQuality(quality);
		
		// Written with no metadata and no thumbnails; only the pixels and the explicit compression
		// quality apply.
		writer.write(null, new IIOImage(image, null, null), iwparam);  
		// The stream is flushed and then closed here, so a caller must not write to it afterwards.
		out.flush();
		writer.dispose();
		out.close();
		
	}
}
