/*
 * Computes pixel margins for a label by combining two-sided trimming, against a 640 maximum width,
 * with a fixed offset that only label type 2 receives. Labels too short for that offset are
 * rejected. getInstance shares one instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class MarginTaskImpl extends PrinterTask {
    public static MarginTaskImpl instance;

    public static MarginTaskImpl getInstance() {
        if (instance == null) {
            synchronized (MarginTaskImpl.class) {
                if (instance == null) {
                    instance = new MarginTaskImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        double offsetMm = getOffsetMm(labelType);
        // Rotation decides which dimension is checked: width at 90 or 270 degrees, height
        // otherwise, and each case throws its own code. For example, type 2 at rotation 0 with
        // height 0.5 fails, because 0.5 is below the 1.0 offset.
        if (rotation == 90 || rotation == 270) {
            if (width < offsetMm) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else if (height < offsetMm) {
            throw new JCPrinter.PrinterException(6145);
        }
        // Position 2 carries the offset in pixels. Positions 1 and 3 take the trimming only when
        // it is positive.
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getOffsetMm(labelType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getOffsetMm(labelType)), 0};
    }

    /**
     * Only label type 2 gets a 1 mm offset; every other value gives 0.
     */
    public double getOffsetMm(int labelType) {
        return labelType == 2 ? 1.0d : 0.0d;
    }

    @Override
    public int getMaxWidth() {
        return 640;
    }

    @Override
    public float getDpiScale() {
        return 8.0f;
    }
}
