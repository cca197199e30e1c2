/*
 * Loads images with JMagick, changes them (text, zoom, rotate, crop, watermark) and writes them to
 * a file or a stream. Most operations come in layers. A path or File overload loads the image
 * through getImage. A MagickImage overload does the work. A writing overload passes the result to
 * writeImage and returns its size as a long. Failures are logged and become null, 0 or the
 * unchanged input rather than exceptions, so a failed load passes null down the chain and ends as
 * a write result of 0. Both writeImage methods choose output quality from the final width and
 * height.
 */
package com._21cn.framework.util.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import magick.DrawInfo;
import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.PixelPacket;
import magick.QuantizeInfo;

import org.apache.log4j.Logger;

/**
 * 基于 JMagick 的图片处理工具：文字、缩放、旋转、裁剪、水印与输出。
 */
public class JmagickImageUtil {
	private static Logger log = Logger.getLogger(JmagickImageUtil.class);
	/**
	 * Sample run with fixed paths: rotates one file by 180 degrees and crops another to 160x120.
	 */
	public static void main(String[] args) {
		rotate("/temp/8744316.jpg", "/temp/test/rotate180.jpg", 180);
		cropMinImage("/temp/001.jpg", 160, 120, "/temp/test/cropmin1.jpg");
	}
	
	/**
	 * Returns null when JMagick throws while opening the file.
	 */
	public static Dimension getDimension(String filename)
	{
		try {
			return (new MagickImage(new ImageInfo(filename),true)).getDimension();			
		} catch (MagickException e) {
			log.warn("getDimension failed:"+e);
			e.printStackTrace();
		}
		return null;
	}
	//rotate无白底
	//crop 会去宽高min，大了未考虑

	//====draw text================================================
	/**
	 * 
	 * @param aImage
	 * @param txt
	 * @param x
	 * @param y
	 * x，y指点（buttom,left）在图片中的中心位置。负数表示距离右，下边的距离。
	 * @param txtColor
	 * @param bgColor
	 * @param fontName
	 * @param fontSize
	 * @param alpha
	 * 0--255
	 * @return
	 */
	public static MagickImage drawText(MagickImage aImage, String txt, int x, int y, 
			String txtColor,String bgColor,String fontName,int fontSize,int alpha){
		if (aImage == null) return null;
		try
		{
			int sw = aImage.getDimension().width;
			int sh = aImage.getDimension().height;
			int iw = fontSize;
			x = (x < 0)?(sw-iw)+x:x;
			// Negative y is counted up from the bottom without any height: sh=300, y=-5 gives 295;
			// y is then only clamped at 0, never against sh.
			y = (y < 0)?(sh + y):y;
			x = (x + iw >= sw)?(sw - iw):x;
			x = (x < 0)?0:x;
			y = (y < 0)?0:y;
			DrawInfo aInfo = new DrawInfo(new ImageInfo());
			aInfo.setFill(PixelPacket.queryColorDatabase(txtColor));
			aInfo.setUnderColor(PixelPacket.queryColorDatabase(bgColor));
			// alpha is passed to setOpacity as given; the javadoc range is 0 to 255.
			aInfo.setOpacity(alpha);
			aInfo.setPointsize(fontSize);
			aInfo.setFont(fontName);
			aInfo.setTextAntialias(true);
			aInfo.setText(txt);
			// The geometry string "+x+y" is the offset where the text is drawn.
			aInfo.setGeometry("+"+x+"+"+y);
			aImage.drawImage(aInfo);
		}
		catch (MagickException e)
		{
			log.warn("drawText failed:"+e);
			e.printStackTrace();
		}		
		// Returns the same image object it drew into, and returns it unchanged after a failure.
		return aImage;
	}
	/**
	 * Returns the byte count from writeImage, or 0 if loading or writing failed.
	 */
	public static long drawText(String srcImageFileName,String txt,int x,int y,
			String txtColor,String bgColor,String fontName,int fontSize,int alpha,String destPath){
		MagickImage img = drawText(srcImageFileName, txt, x, y, txtColor, bgColor, fontName, fontSize, alpha);
		return writeImage(img, destPath);
	}
	public static MagickImage drawText(String srcImageFileName,String txt,int x,int y,
			String txtColor,String bgColor,String fontName,int fontSize,int alpha){
		File fin = new File(srcImageFileName);
		return drawText(fin, txt, x, y, txtColor, bgColor, fontName, fontSize, alpha);
	}
	public static MagickImage drawText(File srcImageFile,String txt,int x,int y,
			String txtColor,String bgColor,String fontName,int fontSize,int alpha){
		return drawText(getImage(srcImageFile),txt, x, y, txtColor, bgColor, fontName, fontSize, alpha);
	}
	//====zoom====================================================
	/**
	 * 相对于原图的指定大小，如果newWidth、newHeight 有为0，则按比例缩放
	 * 原图宽高有一个或两个小于指定宽高，均不改变
	 */
	public static MagickImage zoomImage(MagickImage aImage,int newWidth,int newHeight){
		if (aImage == null) return null;
		try
		{
			int sw = aImage.getDimension().width;
			int sh = aImage.getDimension().height;
			log.debug(" sw:"+sw+",sh:"+sh+",newWidth:"+newWidth+",newHeight:"+newHeight);
			// Negative sizes, an image already within both sizes, or both sizes 0 all return the
			// input object itself, not a resized copy.
			if (aImage == null || newWidth < 0 || newHeight < 0) return aImage;
			if (sw <= newWidth && sh <= newHeight) return aImage;
			if (newWidth == 0 && newHeight == 0) return aImage;
			if (newWidth == 0) newWidth = (sw * newHeight)/sh;
			else if (newHeight == 0)  newHeight = (sh * newWidth)/sw;
			return aImage.zoomImage(newWidth, newHeight);
		}
		catch (MagickException e)
		{
			log.error("zoomImage failed:"+e);
			e.printStackTrace();
		}
		return null;
	}
	public static long zoom(String srcPath,String destPath,int newWidth,int newHeight){
		MagickImage img = getImage(srcPath);
		return zoom(img, destPath, newWidth, newHeight);
	}
	/**
	 * Reads the named file; null when JMagick cannot read it.
	 */
	public static MagickImage getImage(String imageFileName){
		try
		{
			return new MagickImage(new ImageInfo(imageFileName));
		}
		catch (MagickException e)
		{
			log.warn("getImage failed:"+e);
			e.printStackTrace();
		}
		return null;
	}
	public static MagickImage getImage(File imageFile){
		// imageFile must be non-null; it is turned into its absolute path.
		return getImage(imageFile.getAbsolutePath());
	}
	public static long zoom(MagickImage srcImage,String destPath,int newWidth,int newHeight){
		MagickImage img =  zoomImage(srcImage,newWidth,newHeight);
		return writeImage(img, destPath);
	}
	/**
	 * 
	 * @param srcImage
	 * @param maxWidth <=0 表示不缩放，长或宽
	 * @param maxHeight <=0 表示不缩放，长或宽
	 */
	public static MagickImage zoomMax(MagickImage srcImage,int maxWidth,int maxHeight){
		if (srcImage == null) return null;
		try
		{
			int w = srcImage.getDimension().width;//xsize
			int h = srcImage.getDimension().height;//ysize
			int[] newWidHgt = ImageUtil.getRealWidthHeight(w, h, maxWidth, maxHeight);
			// When the computed size equals the current one, the source is returned without
			// calling zoomImage.
			if (newWidHgt[0] == w && newWidHgt[1] == h) return srcImage;
			return zoomImage(srcImage, newWidHgt[0], newWidHgt[1]);
		} catch (MagickException e)
		{
			log.error("zoomMax failed:"+e);
			e.printStackTrace();
		}
		return null;
	}
	public static MagickImage zoomMax(String srcPath,int maxWidth,int maxHeight){
		MagickImage img = getImage(srcPath);
		return zoomMax(img, maxWidth, maxHeight);
	}
	public static long zoomMax(String srcPath,String destPath,int maxWidth,int maxHeight){
		MagickImage img = getImage(srcPath);
		return zoomMax(img, destPath, maxWidth, maxHeight);
	}
	public static long zoomMax(MagickImage srcImage,String destPath,int maxWidth,int maxHeight){
		return zoomMax(srcImage,destPath,maxWidth,maxHeight,false);
	}
	/**
	 * 
	 * @param srcImage
	 * @param destPath
	 * @param maxWidth
	 * @param maxHeight
	 * @param force 当原始尺寸小于给定尺寸时，不压缩图片，采用 force 强制压缩
	 * @return
	 */
	public static long zoomMax(MagickImage srcImage,String destPath,int maxWidth,int maxHeight,boolean force){
		// Returns 0 and writes nothing for a null image or path or a negative limit.
		if (srcImage == null || destPath == null || maxWidth < 0 || maxHeight < 0) return 0;
		try
		{
			int w = srcImage.getDimension().width;//xsize
			int h = srcImage.getDimension().height;//ysize
			int[] newWidHgt = ImageUtil.getRealWidthHeight(w, h, maxWidth, maxHeight);
			// Without force, a computed size at least as large as the source on both sides writes
			// nothing. With force, zoom still runs, but zoomImage then returns the source
			// unchanged, so the original size is written.
			if (!force && (newWidHgt[0] >= w && newWidHgt[1] >= h)) return 0;//尺寸比原尺寸大，不处理
			return zoom(srcImage, destPath, newWidHgt[0], newWidHgt[1]);
		} catch (MagickException e)
		{
			log.error("zoomMax failed:"+e);
			e.printStackTrace();
		}
		return 0;
	}
	//=====rotate===================================
	public static MagickImage rotateImg(MagickImage image,double degree,String bgcolor){
		if (image == null) return null;
		try
		{
			// On success the result of rotateImage is returned; the bgcolor argument is not read
			// here.
			return image.rotateImage(degree);
		} catch (MagickException e)
		{
			log.warn("rotateImg failed:"+e);
			e.printStackTrace();
		}		
		// On failure the unrotated input is returned, so rotate writes the source as it was.
		return image;
	}
	public static long rotate(String srcPath,String destPath,int degree){
		return rotate(getImage(srcPath),destPath,degree);
	}
	public static long rotate(MagickImage srcImage,String destPath,int degree){
		MagickImage img = rotateImg(srcImage,degree,"WHITE");
		return writeImage(img, destPath);
	}
	
	//=====crop=======
	public static MagickImage cropImage(MagickImage srcImage,int x,int y,int w,int h){
		if (srcImage == null) return null;
		try
		{
			//获取图片尺寸，并处理参数负数情况
			int sw = srcImage.getDimension().width;
			int sh = srcImage.getDimension().height;
			// Negative x counts from the right (sw=400, x=-100 gives 300); an x at or past the
			// width resets to 0. y follows the same rule.
			x = (x<0)?(sw+x):(x >= sw)?0:x;
			y = (y<0)?(sh+y):(y >= sh)?0:y;
			// A region running past the right edge is cut to end there: sw=400, x=300, w=200 gives
			// w=100. h is trimmed the same way against sh.
			w = (x+w >= sw)?((sw > x)?(sw - x):sw):w;//保证能截取
			h = (y+h >= sh)?((sh > y)?(sh - y):sh):h;
			
			log.debug(" sw:"+sw+",sh:"+sh+",x:"+x+",y:"+y+",w:"+w+",h:"+h);			
			return srcImage.cropImage(new Rectangle(x, y, w, h));
		}catch (MagickException e)
		{
			log.warn("cropImage failed:"+e);
			e.printStackTrace();
		}				
		return null;
	}
	public static long crop(MagickImage srcImage,int x,int y,int w,int h,String destPath){
		MagickImage img = cropImage(srcImage, x,y,w,h);
		return writeImage(img,destPath);
	}
	public static long crop(String srcImageFileName,int x,int y,int w,int h,String destPath){
		MagickImage img = getImage(srcImageFileName);
		return crop(img, x,y,w,h,destPath);
	}
	
	//====crop min size=============================
	/**
	 * 按比例截最小图片。如所给宽高比大于素材图片，不缩放
	 * 
	 * @param srcImageFileName 
	 * @param minW 最小宽
	 * @param minH 最小高
	 * @param destPath 目标文件路径
	 * @return
	 */
	public static long cropMinImage(String srcImageFileName,int minW,int minH,String destPath){
		MagickImage srcImg = getImage(srcImageFileName);
		return cropMinImage(srcImg, minW, minH, destPath);
	}
	public static MagickImage cropMinImage(String srcImageFileName,int minW,int minH){
		MagickImage srcImg = getImage(srcImageFileName);
		return cropMinImage(srcImg, minW, minH);
	}
	public static long cropMinImage(MagickImage srcImage,int minW,int minH,String destPath){
		MagickImage img = cropMinImage(srcImage, minW, minH);
		return writeImage(img,destPath);
	}
	/**
	 * 按比例截最小图片
	 * @param srcImage 源素材图片
	 * @param minW 要截的最小宽
	 * @param minH 要截的最小高
	 * @return
	 */
	public static MagickImage cropMinImage(MagickImage srcImage,int minW,int minH){
		if (srcImage == null) return null;
		try
		{			
			int sw = srcImage.getDimension().width;//xsize
			int sh = srcImage.getDimension().height;//ysize
			// r compares the target aspect with the source aspect: minW=160, minH=120, sw=800,
			// sh=600 gives 160*600/120/800 = 1.0.
			float r = (float)minW*sh/minH/sw;//wh/hw
			// Target sizes are padded by 10% (160x120 becomes 176x132) so that the zoomed image
			// leaves a margin to crop from.
			int[] newWH = ImageUtil.getRealWidthHeightForMin(sw, sh, (int)(minW*1.1), (int)(minH*1.1));//缩放缓冲尺寸
			MagickImage image = zoomImage(srcImage, newWH[0], newWH[1]);//缩放到比指定小尺寸稍大，作截取
			log.debug("zoomImage min wh: " + image.getDimension().width + "," + image.getDimension().height);
			// x centres the crop horizontally. y takes only the spare height divided by 4r, which
			// keeps the crop near the top. With newWH=176x132 and r=1 this gives x=8, y=3, and a
			// 160x120 crop at (8,3).
			int x = (newWH[0]-minW)/2;
			int y = (int)((float)(newWH[1]-minH)/(4*r));
			//宽够则宽为minW否则为newWH[0]
			int targetW = (x >= 0)?minW:newWH[0];
			int targetH = (y >= 0)?minH:newWH[1];
			x = (x >= 0)?x:0;
			y = (y >= 0)?y:0;
			log.debug("x:"+x+",y:"+y+",targetW:"+targetW+",targetH:"+targetH+",r:"+r);
			return  cropImage(image, x, y, targetW, targetH);
		}catch (MagickException e)
		{
			log.error("cropMinImage failed:"+e);
			e.printStackTrace();
		}	
		return null;
	}
	//=====watermark===========
	/**
	 * x，y指位置的左下角映射点
	 * 负数表示距离右，下边的距离。
	 * 如x,y 是负数，则反向处理(x<0,则x = sw-iw+x)
	 */
	public static MagickImage waterMark(MagickImage srcImage,MagickImage icon,int x,int y,float alpha){
		try{
			// Returns srcImage untouched when either image is missing.
			if (icon == null || srcImage == null) return srcImage;
			//处理外越范围
			int sw = srcImage.getDimension().width;
			int sh = srcImage.getDimension().height;
			int iw = icon.getDimension().width;
			int ih = icon.getDimension().height;
			log.debug("watermark before: x:"+x+",y:"+y);
			// Negative x aligns the icon's right edge back from the image's right edge: sw=400,
			// iw=100, x=-10 gives 290. Negative y does the same from the bottom.
			x = (x < 0)?(sw-iw+x):x;
			y = (y < 0)?(sh-ih+y):y;//底部对齐
			// An icon that reaches the edge is moved back inside: x=350, iw=100, sw=400 gives 300.
			// The result is then clamped at 0.
			x = (x+iw >= sw)?(sw - iw):x;//前移
			y = (y+ih >= sh)?(sh - ih):y;//上移
			x = (x<0)?0:x;//小于0则不处理
			y = (y<0)?0:y;
			log.debug("watermark after: x:"+x+",y:"+y);
			// Reached only when the icon is larger than the image. E.g. sw=80, iw=100 pushes x to
			// -20, which clamps to 0; then dw=80 and the icon is cropped to 80 pixels wide from
			// its top-left corner.
			if ((x+iw) > sw || (y+ih) > sh){//icon大于原图，截取可显示层
				int dw = (x+iw) > sw?(sw - x):iw;
				int dh = (y+ih) > sh?(sh - y):ih;
				icon = icon.cropImage(new Rectangle(0, 0, dw, dh));
			}
			// alpha under 1 fades the icon: the alpha of each of its pixels is scaled by it.
			if (alpha < 1.0f) {
				int fw = icon.getDimension().width;
				int fh = icon.getDimension().height;
				// Pixels are read as 4 bytes each in RGBA order, so starting at index 3 and
				// stepping by 4 visits only alpha bytes. E.g. alpha 0.5 turns 255 into 127; a
				// negative alpha is raised to 0 by Math.max.
				byte[] pixels = new byte[fw * fh * 4];
				icon.dispatchImage(0, 0, fw, fh, "RGBA", pixels);
				for (int i = 3; i < pixels.length; i += 4) {
					pixels[i] = (byte) ((pixels[i] & 0xff) * Math.max(alpha, 0f));
				}
				// The icon is rebuilt as a new image from the scaled bytes.
				icon = new MagickImage();
				icon.constituteImage(fw, fh, "RGBA", pixels);
			}
			// The icon is reduced to at most 256 colours before it is composited.
			QuantizeInfo quantizeInfo = new QuantizeInfo();
			quantizeInfo.setColorspace(3);
			quantizeInfo.setNumberColors(256);
			quantizeInfo.setTreeDepth(4);
			icon.quantizeImage(quantizeInfo);
			// The icon is composited into srcImage itself at the adjusted x, y.
			srcImage.compositeImage(5, icon, x, y);
		}catch (MagickException e)
		{
			log.error("waterMark failed:"+e);
			e.printStackTrace();
		}	
		// Returns the same srcImage object, including when a step above threw partway through.
		return srcImage;
	}
	/**
	 * 
	 * @param srcImageFileName
	 * @param iconFileName
	 * @param x
	 * @param y
	 * @param alpha 0.0---1.0
	 * @param destPath
	 * @return
	 */
	public static long waterMark(String srcImageFileName,String iconFileName,int x,int y,float alpha,String destPath){
		// Loads both files, composites them and writes the result; returns the byte count, or 0 if
		// any step yielded null.
		MagickImage srcImage = getImage(srcImageFileName);
		MagickImage icon = getImage(iconFileName);
		MagickImage img = waterMark(srcImage, icon, x, y, alpha);
		return writeImage(img,destPath);
	}
	public static MagickImage waterMark(String srcImageFileName,String iconFileName,int x,int y,float alpha){
		MagickImage srcImage = getImage(srcImageFileName);
		MagickImage icon = getImage(iconFileName);
		return waterMark(srcImage, icon, x, y, alpha);
	}
	public static MagickImage waterMark(String srcImageFileName,MagickImage icon,int x,int y,float alpha){
		// The path goes through File to getImage(File), which reads the absolute path.
		return waterMark(new File(srcImageFileName),icon,x,y,alpha);
	}
	public static MagickImage waterMark(File srcImageFile,MagickImage icon,int x,int y,float alpha){
		return waterMark(getImage(srcImageFile),icon,x,y,alpha);
	}
	public static MagickImage waterMark(MagickImage srcImage,String iconFileName,int x,int y,float alpha){
		return waterMark(srcImage, getImage(iconFileName),x,y,alpha);
	}

	//=====output==============
	public static int writeImage(MagickImage img,String fileType,OutputStream out){
		if (img == null) return 0;
		try
		{
			// fileType sets the format that imageToBlob encodes into.
			img.setMagick(fileType);
			int w = img.getDimension().width;
			int h = img.getDimension().height;
			ImageInfo info = new ImageInfo();
			//按尺寸设置输出质量
			if (w <= 160 && h <= 160){
				info.setQuality(90);
			}else if (w <= 480 && h <= 480 ){
				info.setQuality(85);			
			}else
				info.setQuality(80);
			byte[] blob = img.imageToBlob(info);
			// The whole blob is written at once; out is neither flushed nor closed here, so the
			// caller owns it.
			out.write(blob);
			log.debug("img quoality:"+img.getQuality());//0-100
			// Returns the encoded byte count; 0 means a null image or a failure.
			return blob.length;
		}catch (MagickException e)
		{
			log.warn("writeImage failed:"+e);
			e.printStackTrace();
		}catch (IOException e)
		{
			log.warn("writeImage failed:"+e);
			e.printStackTrace();
		}
		return 0;
	}
	public static int writeImage(MagickImage img,String filename){
		if (img == null) return 0;
		try
		{
			// The name set here is the file that img.writeImage writes to.
			img.setFileName(filename);
			int w = img.getDimension().width;
			int h = img.getDimension().height;
			ImageInfo info = new ImageInfo();
			//按尺寸设置输出质量
			if (w <= 160 && h <= 160){
				info.setQuality(90);
			}else if (w <= 480 && h <= 480 ){
				info.setQuality(85);			
			}else
				info.setQuality(80);
			img.writeImage(info);//注意，只在这里才写从流到文件
			log.debug("img quoality:"+img.getQuality());
			// The sizeBlob value becomes the long returned by the file-writing overloads above; 0
			// means nothing was written.
			return img.sizeBlob();
		}catch (MagickException e)
		{
			log.warn("writeImage failed:"+e);
			e.printStackTrace();
		}
		return 0;
	}
}
