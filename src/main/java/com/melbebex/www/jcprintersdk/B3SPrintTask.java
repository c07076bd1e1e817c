package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * 类说明：B3S打印功能具体实现
 */

public class B3SPrintTask extends ProtocolV2PrinterTask {

    public static B3SPrintTask instance;

    public static B3SPrintTask getInstance() {
        if (instance == null) {
            synchronized (B3SPrintTask.class) {
                if (instance == null) {
                    instance = new B3SPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a leading 6 mm margin at label type 2 (0 otherwise) and trims on the right only. It throws
     * if the checked dimension is smaller than the margin: width when rotation is 90 or 270,
     * height otherwise.
     */
    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double widthMm, double heightMm) {
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) widthMm, (int) heightMm, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        double margin = getMargin(labelType);

        if (rotation == 90 || rotation == 270){
            if (widthMm < margin){
                throw new JCPrinter.PrinterException(6148);
            }
        }else {
            if (heightMm < margin){
                throw new JCPrinter.PrinterException(6145);
            }
        }
        return new int[]{mm2Pix(margin),0,0,trimming};
    }

    public double getMargin(int labelType){
        if(labelType == 2){
            //检测到纸张类型等于2
            return 6;
        }
        return 0;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public float getDpiScale() {
        return 8f;
    }
}
