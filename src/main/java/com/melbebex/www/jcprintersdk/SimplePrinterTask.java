/*
 * Single shared print task that sends each page's size with the width capped at 384 pixels and
 * computes margins with trimming on both sides plus an offset converted from millimetres.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 简单打印任务类
 */
public class SimplePrinterTask extends PrintJobBase {
    public static SimplePrinterTask instance;

    public static PrintJobBase getInstance() {
        if (instance == null) {
            synchronized (SimplePrinterTask.class) {
                if (instance == null) {
                    instance = new SimplePrinterTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void sendPageHeight(PrintData pageData) {
        // A page 576 pixels wide is sent as 384. Any nonzero result throws 5642.
        if (DataSend.sendPageSize(pageData.height, Math.min(384, pageData.width), outputStream, inputStream, callback)
                != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] calcMarginPixels(int printType, int rotation, double labelWidth, double labelHeight) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) labelWidth, (int) labelHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            // The first entry is always 0. The third entry is the print type's offset in
            // millimetres converted to pixels, and the trimming fills the second and fourth
            // entries.
            return new int[]{0, trimming, mm2Pix(getOffsetMm(printType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getOffsetMm(printType)), 0};
    }
}
