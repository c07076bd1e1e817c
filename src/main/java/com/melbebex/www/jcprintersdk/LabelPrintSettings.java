/*
 * Supplies label geometry from one shared instance: a maximum width of 576, a scale of 8.0, and a
 * margin array built from a minimum length that only label type 2 sets.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 打印机类
 */
public class LabelPrintSettings extends PrinterTask {

    public static LabelPrintSettings instance;

    /**
     * The lock is taken only while instance is still null.
     */
    public static LabelPrintSettings getInstance() {
        if (instance == null) {
            synchronized (LabelPrintSettings.class) {
                if (instance == null) {
                    instance = new LabelPrintSettings();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        double labelPrintLength = this.getMinimumLength(labelType);
        // At 0 or 180 degrees the height is checked against the minimum, and at 90 or 270 the
        // width.
        if (rotation != 90 && rotation != 270) {
            if (height < labelPrintLength) {
                throw new JCPrinter.PrinterException(6145);
            }
        } else if (width < labelPrintLength) {
            throw new JCPrinter.PrinterException(6148);
        }

        // Returns mm2Pix of the minimum length, two zeros, then the right-side trimming.
        return new int[]{this.mm2Pix(labelPrintLength), 0, 0, trimming};
    }

    public double getMinimumLength(int labelType) {
        // Type 2 needs 6, and every other type gives 0. Example: type 2 at rotation 0 with height
        // 5 throws 6145.
        return labelType != 2 ? (labelType != 3 ? 0:0) : 6;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public float getDpiScale() {
        return 8.0F;
    }

}
