/*
 * Builds im4java command lines for image edits (resize, thumbnail, scale, sample, rotate, crop,
 * append, draw) and runs them through GraphicsMagick or ImageMagick convert. Each transform method
 * creates a fresh IMOperation, adds the source image and its option, then hands it to doConvert.
 * doConvert appends the destination, sends output to a stream or creates parent folders, runs the
 * command and reports the result. The instance fields maxWidth, maxHeight and useGM are shared by
 * every call. Transform methods log any exception and return 0 instead of throwing.
 */
package com._21cn.framework.util.image;

import com._21cn.framework.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.InfoException;
import org.im4java.process.Pipe;

/**
 * 基于 im4java（GraphicsMagick / ImageMagick）的本地图片处理工具类
 */
public class IMImageUtil
{

    private static Logger log = Logger.getLogger(IMImageUtil.class);

    /**
     * Read by doConvert on every call when it builds the ConvertCmd; true selects GraphicsMagick,
     * false ImageMagick.
     */
    private boolean useGM = true;
    
    /**
     * Together with maxHeight, passed to op.size before the source image in resize, thumbnail,
     * scale, sample and cropMinImage; rotate, crop, append and draw do not use them.
     */
    private int maxWidth = 1280;
    
    private int maxHeight = 1280;



    public int getMaxWidth()
    {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    public boolean isUseGM()
    {
        return useGM;
    }

    public void setUseGM(boolean useGM)
    {
        this.useGM = useGM;
    }

    /**
     * Passes a null stream, so output to a ":-" destination is not piped anywhere.
     */
    public long resize(String srcPath, String destPath, Integer newWidth, Integer newHeight, String mode)
        {
        return resize(srcPath, destPath, newWidth, newHeight, mode, null);
    }

    /**
     * Returns the byte length of the written file, -1 when destPath ends with ":-", or 0 after any
     * exception; size must come before addImage because it applies to reading the input that
     * follows.
     */
    public long resize(String srcPath, String destPath, Integer newWidth, Integer newHeight, String mode,
                OutputStream out)
    {
        try
        {
            IMOperation op = new IMOperation();
            op.size(maxWidth, maxHeight);// ImageMagick 读取图片大小
            op.addImage(srcPath);
            op.resize(newWidth, newHeight, mode);
            // Placed after the resize so the output is written without any profiles.
            op.p_profile("*");// 去除所有profiles信息

            return doConvert(op, destPath, out);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }

    public long thumbnail(String srcPath, String destPath, Integer newWidth, Integer newHeight, String mode){
        return thumbnail(srcPath, destPath, newWidth, newHeight, mode, null);
    }
    
    /**
     * Same sequence and return values as resize, but uses the thumbnail option in place of resize.
     */
    public long thumbnail(String srcPath, String destPath, Integer newWidth, Integer newHeight, String mode, OutputStream out)
    {
        try
        {
            IMOperation op = new IMOperation();
            op.size(maxWidth, maxHeight);// ImageMagick 读取图片大小
            op.addImage(srcPath);
            op.thumbnail(newWidth, newHeight, mode);
            op.p_profile("*");// 去除所有profiles信息

            return doConvert(op, destPath, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }


    public long scale(String srcPath, String destPath, Integer newWidth, Integer newHeight)
    {
        return scale(srcPath, destPath, newWidth, newHeight, null);
    }

    /**
     * Same flow as resize using the scale option; there is no mode argument.
     */
    public long scale(String srcPath, String destPath, Integer newWidth, Integer newHeight, OutputStream out)
    {
        try
        {
            IMOperation op = new IMOperation();
            op.size(maxWidth, maxHeight);// ImageMagick 读取图片大小
            op.addImage(srcPath);
            op.scale(newWidth, newHeight);
            op.p_profile("*");// 去除所有profiles信息
            return doConvert(op, destPath, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }
    
    public long sample(String srcPath, String destPath, Integer newWidth, Integer newHeight)
    {
        return sample(srcPath, destPath, newWidth, newHeight, null);
    }
    
    /**
     * Same flow as scale but with the sample option.
     */
    public long sample(String srcPath, String destPath, Integer newWidth, Integer newHeight, OutputStream out)
    {
        try
        {
            IMOperation op = new IMOperation();
            op.size(maxWidth, maxHeight);// ImageMagick 读取图片大小
            op.addImage(srcPath);
            op.sample(newWidth, newHeight);
            op.p_profile("*");// 去除所有profiles信息
            
            return doConvert(op, destPath, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }

    public long rotate(String srcPath, String destPath, Double degrees, String backgroundColor, Character mode)
    {
        return rotate(srcPath, destPath, degrees, backgroundColor, mode, null);
    }

    /**
     * Uses no size hint; the background colour is only added when non-empty, and it must come
     * before rotate to take effect on the rotated image.
     */
    public long rotate(String srcPath, String destPath, Double degrees, String backgroundColor, Character mode,
                OutputStream out)
            {
        try
        {
            IMOperation op = new IMOperation();
            op.addImage(srcPath);
            if (!StringUtil.isEmpty(backgroundColor))
            {
                op.background(backgroundColor);
            }
            op.rotate(degrees, mode);

            return doConvert(op, destPath, out);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }

    public long crop(String srcPath, String destPath, Integer x, Integer y, Integer width, Integer height, String mode, String gravity)
    {
        return crop(srcPath, destPath, x, y, width, height, mode, gravity, null);
    }

    /**
     * Gravity, when given, is set before the crop so the x,y offsets are measured from that
     * gravity point; note im4java takes width and height before the offsets.
     */
    public long crop(String srcPath, String destPath, Integer x, Integer y, Integer width, Integer height, String mode,
                String gravity, OutputStream out)
            {

        try
        {
            IMOperation op = new IMOperation();
            op.addImage(srcPath);
            if (!StringUtil.isEmpty(gravity))
            {
                op.gravity(gravity);
            }
            op.crop(width, height, x, y, mode);

            return doConvert(op, destPath, out);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }
    
    
    /**
     * 切剪原图片
     * @param srcPath
     * @param destPath
     * @param x     起始x轴位置，负值表示那个距离图片右边还有多少像素
     * @param y     起始y轴位置，负值表示那个距离图片下边还有多少像素
     * @param w    裁剪图片的宽度，超出图片右边时截到右边
     * @param h    裁剪图片的高度，超出图片下边时截到下边
     * @return
     */
    public long cropImage(String srcPath , String destPath , int x , int y , int w ,int h){
        // If reading the image info fails, sw and sh stay 0 and the clamping below works against a
        // 0x0 size.
        int sw = 0 , sh = 0;
        try {
           IMImageInfo info = new IMImageInfo(srcPath , true , true);
            sw = info.getImageWidth();
            sh = info.getImageHeight();
        } catch (InfoException e1) {
            e1.printStackTrace();
        }
        //处理x,y,w,h错误数据，防止出界和负数问题
        x = x < 0 ? sw + x : (x >= sw ? 0 : x);
        // A negative offset counts back from the far edge and an offset past the edge resets to 0;
        // for example sw=800, x=-100 gives x=700, then w=300 gives 700+300>=800 so w becomes
        // 800-700=100.
        y = y < 0 ? sh + y : (y >= sh ? 0 : y);
        w = x + w >= sw ? (sw > x ? sw - x : sw) : w;
        h = y + h >= sh ? (sh > y ? sh - y : sh) : h;
        // Null mode and gravity mean the crop uses plain offsets from the top-left corner.
        return crop(srcPath, destPath, x, y, w , h , null , null);
    }
    
    /**
     * 缩小并裁剪图片，使得最终图片满足 minW x minH 的尺寸
     * @param srcPath
     * @param minW
     * @param minH
     * @param destPath
     * @return
     */
    public long cropMinImage(String srcPath,int minW,  int minH , String destPath){
        return cropMinImage(srcPath , minW , minH , destPath , null);
    }
    
    /**
     * r is the target aspect ratio divided by the source aspect ratio; for a 1000x500 source and a
     * 200x200 target, r=(200*500/200)/1000=0.5, which is below 1, so the sizes passed on grow to
     * 220x220 (truncated to int).
     */
    public long cropMinImage(String srcPath, int minW, int minH, String destPath, OutputStream out)
    {
        int sw = 0, sh = 0;
        try
        {
            IMImageInfo info = new IMImageInfo(srcPath, true, true);
            sw = info.getImageWidth();
            sh = info.getImageHeight();
            log.debug("format:" + info.getImageFormat() + ",class:" + info.getImageClass());
            //目标宽高比大于原图宽高比时，缩放尺寸放大1.1倍
            float r = ((float) minW * sh / minH) / sw;
            int minWzoom = minW;
            int minHzoom = minH;
            if (r < 1)
            {
                minWzoom = (int) (minW*1.1);
                minHzoom = (int) (minH*1.1);
            }
            //获取最小化后的图片真实大小
            int[] newWH = ImageUtil.getRealWidthHeightForMin(sw, sh, minWzoom, minHzoom);
            // x takes half the extra width, centring the crop horizontally; y divides the extra
            // height by 4r, so at r=1 the crop starts a quarter of the way down, and at r=0.5 an
            // extra 100 pixels gives y=50.
            int x = (newWH[0]-minW)/2;
            int y = (int) ((newWH[1]-minH)/(4*r));
            //如果x,y方向已经小于指定图片大小了，则使用原有图片宽或高来裁剪
            int targetW = x>=0?minW:newWH[0];
            int targetH = y>=0?minH:newWH[1];
            
            x = x>=0?x:0;
            y = y>=0?y:0;
            

            log.debug("x:" + x + ",y:" + y+",targetW:"+targetW+",targetH:"+targetH+",r:"+r);

            IMOperation op = new IMOperation();
            op.size(maxWidth, maxHeight);// ImageMagick 读取图片大小
            op.addImage(srcPath);
            // Scaling runs before the crop and NorthWest gravity makes x,y relative to the
            // top-left of the scaled image; profiles are not stripped on this path.
            op.scale(newWH[0], newWH[1]);
            op.gravity("NorthWest");
            op.crop(targetW, targetH, x, y);
            return doConvert(op, destPath, out);
            

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }
    
    
    /**
     * Passes a null stream, so a ":-" destination is not piped.
     */
    public long append(String[] srcPaths, Integer srcWidth, Integer srcHeight, boolean horizontally, String destPath){
        return append(srcPaths, srcWidth, srcHeight, horizontally, destPath, null);
    }

    /**
     * 合并图片，srcWidth为null则使用原图尺寸
     * @param srcPaths
     * @param srcWidth
     * @param srcHeight
     * @param horizontally
     * @param destPath
     * @param out
     * @return
     */
    public long append(String[] srcPaths, Integer srcWidth, Integer srcHeight, boolean horizontally, String destPath, OutputStream out)
    {
        try
        {
            IMOperation op = new IMOperation();
            // When either width or height is given, a scale option is added before each source
            // path; when both are null the images keep their original size.
            for (String img : srcPaths)
            {
                if (srcWidth != null || srcHeight != null) op.scale(srcWidth, srcHeight);
                op.addImage(img);
            }
            // True joins the images side by side (+append), false stacks them top to bottom
            // (-append).
            if(horizontally){
                op.appendHorizontally();
            }else{
                op.appendVertically();
            }
            op.p_profile("*");// 去除所有profiles信息
            return doConvert(op, destPath, out);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }
    
    
    /**
     * 在图片上执行绘制指令
     * 
     * @param srcPath 
     * @param drawString 绘制指令
     * @param destPath 输出路径，出现 :-结尾的时，表示输出到流，如"jpeg:-"
     * @param out
     */
    public long draw(String srcPath,  String drawString, String destPath, OutputStream out)
        {

        try
        {


            // The whole drawString goes as a single -draw argument applied to the source image.
            IMOperation op = new IMOperation();
            op.addImage(srcPath);
            op.draw(drawString);

            return doConvert(op, destPath, out);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
        }
        return 0;
    }


   
    /**
     * Adds destPath to op as the output, so an IMOperation should be passed here only once. A
     * destPath ending with ":-" writes to standard output under the format named before the colon,
     * such as "jpeg:-", and is piped to out only if out is non-null. Exceptions reach the caller;
     * the transform methods catch them.
     */
    public long doConvert(IMOperation op, String destPath, OutputStream out) throws IOException,
        InterruptedException, IM4JavaException
            {
        op.addImage(destPath);
        ConvertCmd convert = new ConvertCmd(useGM);
        //如果目标路径以“:-”结尾，则输出到流中
        if(destPath.endsWith(":-")){
            if(out != null){
                convert.setOutputConsumer(new Pipe(null, out));
            }
        }else{
            // For any other path the parent directories are created first, so convert can write
            // into a folder that does not exist yet.
            File p = new File(destPath).getParentFile();
            // getParentFile returns null for a bare file name, which is then written relative to
            // the working directory.
            if(p != null){
                p.mkdirs();
            }
        }
        convert.run(op);

        // Logged only after the run succeeds; a failing command throws before this line.
        log.debug(op.toString());

        if (!destPath.endsWith(":-"))
        {
            // File.length gives 0 when no file was produced, the same value the transform methods
            // return on error.
            return new File(destPath).length();
        }
        else
        {
            return -1;
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Sets the im4java.useGM system property, then draws onto an image and pipes the JPEG
        // written to standard output into the file stream, which is closed afterwards.
        System.setProperty("im4java.useGM", "true");
        IMImageUtil im = new IMImageUtil();
        FileOutputStream out = new FileOutputStream("d:/temp/rotated70.png");
        im.draw("d:/temp/ab.jpg", "image over 100,100 100,100 d:/temp/outfile.jpg", "JPEG:-", out);
        out.close();
    }
}
