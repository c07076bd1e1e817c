/*
 * Supplies pixel margins, a print width limit, a scale factor and printer error code remapping for
 * one print task kind, reached through a lazily created singleton. calcMarginPixels combines two
 * inputs: the trimming from BitmapFileUtils, which receives getMaxWidth, and a millimetre offset
 * from getOffsetForMode that mm2Pix converts to pixels.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class PixelMarginProfileA extends ImagePrintTask {
    public static PixelMarginProfileA instance;

    /**
     * The first call creates the object under the class lock, and later calls return that same
     * object.
     */
    public static PixelMarginProfileA getInstance() {
        if (instance == null) {
            synchronized (PixelMarginProfileA.class) {
                if (instance == null) {
                    instance = new PixelMarginProfileA();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double actualLabelWidth, double actualLabelHeight) {
        // Width and height are truncated to int before trimming, so a width of 40.9 is passed as
        // 40.
        int unprintableArea = BitmapFileUtils.getTrimming(
                rotation,
                (int) actualLabelWidth,
                (int) actualLabelHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());
        // A trim of zero or less puts 0 in slots 1 and 3. Slots 0 and 2 carry the mode offset in
        // both branches, so labelType 2 gives mm2Pix(1.0) there and any other labelType gives
        // mm2Pix(0.0).
        if (unprintableArea > 0) {
            return new int[]{
                    mm2Pix(getOffsetForMode(labelType)),
                    unprintableArea,
                    mm2Pix(getOffsetForMode(labelType)),
                    unprintableArea};
        } else {
            return new int[]{
                    mm2Pix(getOffsetForMode(labelType)),
                    0,
                    mm2Pix(getOffsetForMode(labelType)),
                    0};
        }
    }

    @Override
    public void handlePrinterError(JCPrinter.PrinterException e) {
        // 将打印机返回的错误码映射为对应的错误码
        int errorCode = e.errorCode;
        // Only one branch runs per call, so 4352 becomes 3840 and is not remapped again to 3072.
        // Codes outside these four reach handleException unchanged.
        if (errorCode == 4352) {
            e.errorCode = 3840;
        } else if (errorCode == 3584) {
            e.errorCode = 3328;
        } else if (errorCode == 3840) {
            e.errorCode = 3072;
        } else if (errorCode == 2560) {
            e.errorCode = 5120;
        }
        handleException(e);
    }

    @Override
    public int getMaxWidth() {
        return 864;
    }

    @Override
    public float getDpiScale() {
        return 11.81F;
    }

    public double getOffsetForMode(int labelType) {
        // 模式 2 时偏移 1 毫米
        if (labelType == 2) {
            return 1.0;
        } else {
            return 0.0;
        }
    }
}
