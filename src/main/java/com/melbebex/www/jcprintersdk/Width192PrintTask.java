/*
 * Prints on a printer 192 pixels wide at 8 pixels per millimetre, through one lazily created
 * instance, trimming only the left and right sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Discription: Width192PrintTask
 */
public class Width192PrintTask extends PrinterTask {

    public static Width192PrintTask getInstance() {
        if (instance == null) {
            synchronized (Width192PrintTask.class) {
                if (instance == null) {
                    instance = new Width192PrintTask();
                }
            }
        }
        return instance;
    }

    public static Width192PrintTask instance;

    @Override
    public int[] calcMarginPixels(int labelPrintMode, int orientation, double printWidth, double printHeight) {
        int[] margins = new int[4];
        int margin = BitmapFileUtils.getTrimming(orientation, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (margin > 0) {
            margins[0] = 0;
            margins[1] = margin;
            margins[2] = 0;
            margins[3] = margin;
        } else {
            margins[0] = 0;
            margins[1] = 0;
            margins[2] = 0;
            margins[3] = 0;
        }
        return margins;
    }

    @Override
    public int getMaxWidth() {
        return 192;
    }

    @Override
    public float getDpiScale() {
        // 192 pixels at 8 per millimetre is 24 mm.
        return 8.0F;
    }
}
