/*
 * Singleton print task for a head 96 wide at scale 8 that works out side margins for a label
 * bitmap. calcMarginPixels asks BitmapFileUtils.getTrimming for a both-sides cut, limited by
 * getMaxWidth, and turns the result into a margin array.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B16PageTrimmer extends PrinterTask {

    public static B16PageTrimmer instance;

    public static B16PageTrimmer getInstance() {
        if(instance == null){
            synchronized (B16PageTrimmer.class){
                if(instance == null){
                    instance = new B16PageTrimmer();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int offset = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        // Only a positive offset counts, and it goes to both left and right; zero or a negative
        // value gives {0, 0, 0, 0}. Example: offset 8 returns {8, 0, 8, 0} in left, top, right,
        // bottom order.
        if(offset>0){
            left = offset;
            top = 0;
            right = offset;
            bottom = 0;
        }

        return new int[]{left,top,right,bottom};
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }

    @Override
    public float getDpiScale() {
        return 8f;
    }
}
