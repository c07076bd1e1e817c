/*
 * Gives margins, a width limit and a scale factor for a print task kind without any mode offset,
 * through a lazily created singleton. calcMarginPixels passes getMaxWidth into the BitmapFileUtils
 * trimming call, so changing that width changes the margins.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * Same trimming rule as PixelMarginProfileA but with no mode offset. labelType is ignored and the
 * first and third values are always 0.
 */
public class PixelMarginProfileB extends PrinterTask {
    public static PixelMarginProfileB instance;

    /**
     * The first call creates the object under the class lock, and later calls return that same
     * object.
     */
    public static PixelMarginProfileB getInstance() {
        if (instance == null) {
            synchronized (PixelMarginProfileB.class) {
                if (instance == null) {
                    instance = new PixelMarginProfileB();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double actualLabelWidth, double actualLabelHeight) {
        // Width and height are truncated to int, and a trim of zero or less yields an all-zero
        // array.
        int unprintableArea = BitmapFileUtils.getTrimming(
                rotation,
                (int) actualLabelWidth,
                (int) actualLabelHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());
        if (unprintableArea > 0) {
            return new int[]{0, unprintableArea, 0, unprintableArea};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }

    @Override
    public float getDpiScale() {
        return 8.0F;
    }
}
