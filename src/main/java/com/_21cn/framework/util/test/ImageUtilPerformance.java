/*
 * Command-line benchmark that resizes one source image many times on a fixed-size thread pool and
 * prints the elapsed milliseconds. Positional arguments override mode, target width and height,
 * thread count, run count, source path and output directory. mode picks a Java ImageUtil zoom
 * algorithm by exact name or an IMImageUtil operation by substring, and a "gm" prefix turns on
 * setUseGM. Each submitted ZoomTask writes to one of 100 rotating output files, while a separate
 * thread prints system status until the pool has no tasks left.
 */
package com._21cn.framework.util.test;

import com._21cn.framework.util.JsonEncoder;
import com._21cn.framework.util.SimpleThreadPool;
import com._21cn.framework.util.SystemMonitorUtil;
import com._21cn.framework.util.image.IMImageUtil;
import com._21cn.framework.util.image.ImageUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageUtilPerformance {

    private int                       threadnum   = 5;
    private int                       times       = 200;
    private String                    mode        = "gmscale";
    private int                       w           = 100;
    private int                       h           = 145;
    private String                    srcpath     = "d:/temp/2.jpg";
    private String                    dstpath     = "d:/temp/";
    private AtomicInteger             count       = new AtomicInteger(0);
    private SimpleThreadPool          threadpool  = null;
    private IMImageUtil               imInstance  = new IMImageUtil();

    private String getDstPath(){
        // % binds before +, so with dstpath "d:/temp/" and mode "gmscale" the 101st call gives
        // "d:/temp/gmscale_1.jpg"; only files _0 to _99 exist, and they are overwritten as runs
        // continue.
        return dstpath + mode + "_" + count.incrementAndGet() % 100 + ".jpg";
    }
    
    private class ZoomTask implements Runnable {
        @Override
        public void run() {
            try {
                // Exact names select ImageUtil algorithms and are checked first; a mode matching
                // no branch does nothing and reports nothing.
                if (mode.equals("jgsi")) {
                    ImageUtil.zoom(ImageUtil.getImage(srcpath), getDstPath(), w, h, ImageUtil.ZOOM_IMAGE_GETSCALEDINSTANCE);
                } else if (mode.equals("jlan")) {
                    ImageUtil.zoom(ImageUtil.getImage(srcpath), getDstPath(), w, h, ImageUtil.ZOOM_LANCZOS);
                } else if (mode.equals("jms")) {
                    ImageUtil.zoom(ImageUtil.getImage(srcpath), getDstPath(), w, h, ImageUtil.ZOOM_MULTI_STEP);
                } else if (mode.equals("jtri")) {
                    ImageUtil.zoom(ImageUtil.getImage(srcpath), getDstPath(), w, h, ImageUtil.ZOOM_TRILINEAR);

                } else if (mode.indexOf("scale") > -1) {
                    imInstance.scale(srcpath, getDstPath(), w, h);
                } else if (mode.indexOf("sample") > -1) {
                    imInstance.sample(srcpath, getDstPath(), w, h);
                } else if (mode.indexOf("thumb") > -1) {
                    imInstance.thumbnail(srcpath, getDstPath(), w, h, null);
                } else if (mode.indexOf("resize") > -1) {
                    imInstance.resize(srcpath, getDstPath(), w, h, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String args[]) {
        final ImageUtilPerformance p = new ImageUtilPerformance();

        System.out.println("java ImageUtilPerformance [mode] [w] [h] [threadnum] [times] [srcpath] [dstpath]");

        if (args.length > 0) {
            p.mode = args[0];
        }
        if (args.length > 1) {
            p.w = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            p.h = Integer.parseInt(args[2]);
        }
        if (args.length > 3) {
            p.threadnum = Integer.parseInt(args[3]);
        }
        if (args.length > 4) {
            p.times = Integer.parseInt(args[4]);
        }
        if (args.length > 5) {
            p.srcpath = args[5];
        }
        if (args.length > 6) {
            p.dstpath = args[6];
        }

        // The prefix is independent of the operation, so "gmthumb" runs thumbnail with GM on; the
        // exact-name ImageUtil modes do not use imInstance at all.
        if (p.mode.startsWith("gm")) {
            p.imInstance.setUseGM(true);
        } else {
            p.imInstance.setUseGM(false);
        }

        // Built only after threadnum has been parsed from the arguments.
        p.threadpool = new SimpleThreadPool(p.threadnum, p.threadnum, 10L);
        // Taken before submission, so the time spent submitting tasks counts toward cost.
        long start = System.currentTimeMillis();
        for (int i = 0; i < p.times; i++) {
            p.threadpool.execute(p.new ZoomTask());
        }
        // monitor loops on its own thread while getTaskBalance() is above zero, printing system
        // status every 2 s; end is read as soon as the tasks are done.
        new Thread() {
            public void run() {
                monitor(p);
            }
        }.start();
        // Blocks until the submitted tasks finish; end is read right after, so shutdown time is
        // excluded.
        p.threadpool.waitCompleted();

        long end = System.currentTimeMillis();
        p.threadpool.shutdown();
        long cost = end - start;
        System.out.println("mode:" + p.mode + ",src:" + p.srcpath + ",w:" + p.w + ",h:" + p.h + ",thread:" + p.threadnum
                + ",times:" + p.times + ",cost:" + cost);
    }

    private static void monitor(ImageUtilPerformance p) {
        // The condition is tested before the first print, so nothing is printed if the tasks are
        // already finished.
        while (p.threadpool.getTaskBalance() > 0) {
            System.out.println(JsonEncoder.encode(SystemMonitorUtil.getSystemStatus(-1L), "yyyy-MM-dd HH:mm:ss"));
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
