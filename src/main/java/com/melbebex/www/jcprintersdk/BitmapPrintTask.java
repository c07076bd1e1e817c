/*
 * Keeps one shared task that renders each label page into a Bitmap through CommonDraw and does not
 * stream raster data itself. startPage draws onto the caller's canvas using the stored pageWidth
 * and pageHeight, so those fields must be set before it is called. endPage then builds the page
 * bitmap with the same sizes. calcMarginPixels checks that the cut size leaves room for the
 * device's margin before any page is drawn.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @description Bitmap打印
 */
public class BitmapPrintTask extends BasePrinter {

    /**
     * Created lazily by getInstance, which checks the field again inside the class lock so that
     * concurrent first calls create one object.
     */
    public static BitmapPrintTask instance;

    public Bitmap pageBitmap;
    public int pageWidth = 0;// 页宽
    public int pageHeight = 0;// 页高
    /**
     * After each endPage this list holds only the latest page.
     */
    public List<Bitmap> pageBitmaps = new ArrayList<>();


    public static BitmapPrintTask getInstance() {
        if (instance == null) {
            synchronized (BitmapPrintTask.class) {
                if (instance == null) {
                    instance = new BitmapPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int deviceType, int direction, double cuttingWidth, double cuttingHeight) {
        int sideWidth = 0, topBottomWidth = 0;

        // Cut sizes are truncated to int before trimming, so 40.9 is passed as 40.
        int tail = BitmapFileUtils.getTrimming(direction, (int) cuttingWidth, (int) cuttingHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());

        double marginMm = getMarginMm(deviceType);
        // 检测x轴边距
        if (direction == 90 || direction == 270) {
            if (cuttingWidth < marginMm) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            //检测y轴边距
            if (cuttingHeight < marginMm) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // Returns the margin in pixels, then two zero widths, then the trimming value.
        return new int[]{mm2Pix(marginMm), sideWidth, topBottomWidth, tail};
    }

    @Override
    public void commitJob(boolean isAsyn, int xOffset, int yOffset, String xPosition, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

    }

    @Override
    public void endPage(int pageId) {
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageId);
        // Clearing first means a caller reading pageBitmaps never sees bitmaps from earlier pages.
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public void sendPageStart() {
        // A non-zero result sets state 4 before throwing, so waiting loops that stop on state 4
        // end too.
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        } else {
            PrintLogger.info("B3SPrintTask", "sendPageStart", "页开始成功");
        }
    }

    @Override
    public void startPage(Canvas canvas, int pageId) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageId);
    }

    @Override
    public boolean canPrintPage() {
        return true;
    }

    @Override
    public void setTotalQuantityOfPrints(int quantityOfPrints) {

    }

    public double getMarginMm(int deviceType) {
        int margin;
        // Only deviceType 2 has a margin (6 mm); any other type gets 0, which makes the margin
        // checks above pass for any non-negative cut size.
        switch (deviceType) {
            case 2:
                margin = 6;
                break;
            default:
                margin = 0;
                break;
        }
        return margin;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public float getDpiScale() {
        return 8.0f;
    }
}
