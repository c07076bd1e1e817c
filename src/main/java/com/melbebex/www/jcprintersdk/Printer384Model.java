/*
 * Sets the canvas limits for a printer that is 384 pixels wide, at a scale of 8, and computes the
 * margin pixels from the paper type and the trimming. One shared instance is created lazily.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 384宽打印机画布处理
 */

public class Printer384Model extends PrinterTask {

    public static volatile Printer384Model instance;

    /**
     * Double-checked locking on the class, with the volatile field, makes concurrent first calls
     * share one instance.
     */
    public static Printer384Model getInstance() {
        if (instance == null) {
            synchronized (Printer384Model.class) {
                if (instance == null) {
                    instance = new Printer384Model();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int paperType, int rotation, double width, double height) {
        // Both sizes are truncated before trimming, so 2.7 becomes 2.
        int needCutHeight = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,getMaxWidth());
        // The margin is nonzero only for paper type 2, through the mm2Pix conversion of 1 mm.
        int leftMargin = mm2Pix(getMarginMm(paperType));
        // When trimming is needed, the second and fourth entries both carry the trim and the third
        // carries the margin; otherwise only the margin is set.
        if(needCutHeight>0) {

            return new int[]{0, needCutHeight, mm2Pix(getMarginMm(paperType)), needCutHeight};
        } else {
            return new int[]{0, 0, leftMargin, 0};
        }
    }

    public double getMarginMm(int paperType) {
        // Only paper type 2 gets a 1 mm margin.
        if(paperType==2){
            return 1.0;
        }else{
            return 0.0;
        }
    }


    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpiScale() {
        return 8;
    }

}
