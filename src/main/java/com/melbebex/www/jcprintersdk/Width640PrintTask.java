/*
 * Prints images up to 640 pixels wide through ImagePrintTask at 8 pixels per millimetre, with one
 * lazily created instance. It supplies the margins that generatePageData crops: left and right
 * trimming, plus 1 mm of bottom rows in label mode 2. Before that, it checks that the page is long
 * enough for the offset.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Discription: Width640PrintTask
 */
public class Width640PrintTask extends ImagePrintTask {
    public static Width640PrintTask instance;

    public static Width640PrintTask getInstance() {
        if (instance == null) {
            synchronized (Width640PrintTask.class) {
                if (instance == null) {
                    instance = new Width640PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * The size along the feed is checked against the offset: printWidth for 90 or 270 (0x1804),
     * printHeight otherwise (0x1801). In label mode 2 a printHeight of 0.5 at orientation 0 fails.
     * In other modes the offset is 0, so only a negative size fails.
     */
    @Override
    public int[] calcMarginPixels(int labelPrintMode, int orientation, double printWidth, double printHeight) {
        int[] margins = new int[4];
        int margin = BitmapFileUtils.getTrimming(orientation, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (orientation == 90 || orientation == 270) {
            if (printWidth < getOffsetMm(labelPrintMode)) {
                throw new JCPrinter.PrinterException(0x1804);
            }
        } else {
            if (printHeight < getOffsetMm(labelPrintMode)) {
                throw new JCPrinter.PrinterException(0x1801);
            }
        }
        if (margin > 0) {
            margins[0] = 0;
            margins[1] = margin;
            margins[2] = mm2Pix(getOffsetMm(labelPrintMode));
            margins[3] = margin;
        } else {
            margins[0] = 0;
            margins[1] = 0;
            margins[2] = mm2Pix(getOffsetMm(labelPrintMode));
            margins[3] = 0;
        }
        return margins;
    }

    @Override
    public int getMaxWidth() {
        return 640;
    }

    @Override
    public float getDpiScale() {
        // 640 pixels at 8 per millimetre is 80 mm.
        return 8.0F;
    }

    public double getOffsetMm(int labelPrintMode) {
        return  labelPrintMode == 2 ? 1 : 0;
    }
}
