/*
 * Prints on a printer 384 pixels wide at 8 pixels per millimetre, extending ProtocolV2PrinterTask,
 * through one lazily created instance. Pages are trimmed left and right and get 1 mm of bottom
 * rows in label mode 2. Their width is capped at 384 when the size is sent.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Discription: Width384PrintTask
 */
public class Width384PrintTask extends ProtocolV2PrinterTask {

    public static Width384PrintTask getInstance() {
        if (instance == null) {
            synchronized (Width384PrintTask.class) {
                if (instance == null) {
                    instance = new Width384PrintTask();
                }
            }
        }
        return instance;
    }

    public static Width384PrintTask instance;

    /**
     * A page 400 pixels wide is sent as 384, while the height is sent as is. A nonzero reply
     * raises 0x160A.
     */
    @Override
    public void sendPageHeight(PrintData pageData) {
        int width = Math.min(384, pageData.width);
        int value = DataSend.sendPageSize(pageData.height, width, outputStream, inputStream, callback);
        if (value != 0) {
            throw new JCPrinter.PrinterException(0x160A);
        }
    }

    /**
     * Top is always 0 and bottom is mm2Pix of getOffsetMm. Left and right take the trimming only
     * when it is positive.
     */
    @Override
    public int[] calcMarginPixels(int labelPrintMode, int orientation, double printWidth, double printHeight) {
        int[] margins = new int[4];
        int margin = BitmapFileUtils.getTrimming(orientation, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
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

    public double getOffsetMm(int labelPrintMode) {
        return  labelPrintMode == 2 ? 1 : 0;
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpiScale() {
        // 384 pixels at 8 per millimetre is 48 mm.
        return 8.0F;
    }
}
