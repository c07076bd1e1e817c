/*
 * Singleton print task with a maximum width of 384 and a DPI scale of 8 that builds pixel margins
 * from the trimming BitmapFileUtils reports for both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Printer384 extends ImagePrintTask {

    public static volatile Printer384 instance = null;

    public static Printer384 getInstance() {
        if (instance == null) {
            synchronized (Printer384.class) {
                if (instance == null) {
                    instance = new Printer384();
                }
            }
        }
        return instance;
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpiScale() {
        return 8f;
    }

    @Override
    public int[] calcMarginPixels(int paperType, int rotation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            // Indices 1 and 3 both get the trimming, and index 2 gets the paper type's extra
            // margin through mm2Pix, e.g. type 2 gives mm2Pix(1.0).
            return new int[]{0, trimming, mm2Pix(getExtraMargin(paperType)), trimming};
        } else {
            return new int[]{0, 0, mm2Pix(getExtraMargin(paperType)), 0};
        }
    }

    public double getExtraMargin(int paperType) {
        // Only paper type 2 adds 1 mm; every other value adds none.
        return paperType == 2 ? 1.0 : 0.0;
    }
}
