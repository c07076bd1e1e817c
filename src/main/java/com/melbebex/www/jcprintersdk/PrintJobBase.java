package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Draw calls take millimetres and convert every length through mm2Pix; int, float, byte and
 * boolean arguments pass through unchanged. The job and page lifecycle methods here do nothing.
 */
public class PrintJobBase extends BasePrinter {
    public static PrintJobBase instance;

    public PrintJobBase() {
        new ArrayList<>();
    }

    public static PrintJobBase getInstance() {
        if (instance == null) {
            synchronized (PrintJobBase.class) {
                if (instance == null) {
                    instance = new PrintJobBase();
                }
            }
        }
        return instance;
    }

    /**
     * Trims on the right only. Position 3 holds the trim as returned, with no > 0 check, and
     * position 2 holds the offset in pixels.
     */
    @Override
    public int[] calcMarginPixels(int i, int rotation, double width, double height) {
        int[] iArr = new int[4];
        iArr[0] = 0;
        iArr[1] = 0;
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        iArr[2] = mm2Pix(getOffsetMm(i));
        iArr[3] = trimming;
        return iArr;
    }

    /**
     * Only logs a warning; nothing is sent to the printer.
     */
    @Override
    @Deprecated
    public void commitJob(boolean z, int i, int i2, String str, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        LogFileUtils.w("B21PrintTask", "call deprecated function:commitJob");
    }

    @Override
    public void endPage(int i) {
    }

    /**
     * Always null, so callers get no preview from this task.
     */
    @Override
    public Bitmap getPreview() {
        return null;
    }

    /**
     * Quantity, job and page setup are not stored by this task.
     */
    @Override
    public void setTotalQuantityOfPrints(int i) {
    }

    @Override
    public void startJob(double d, double d2, int i, double d3, double d4, double d5, double d6) {
    }

    @Override
    public void startPage(Canvas canvas, int i) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String str, int i, double d, double d2, double d3, double d4, double d5, double d6, int i2, int i3) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double d, double d2, double d3, double d4, int i) {
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), i);
    }

    @Override
    public void drawCircle(Canvas canvas, double d, double d2, double d3, double d4, int i) {
        CommonDraw.drawCircle(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), i);
    }

    @Override
    public void drawLine(Canvas canvas, double d, double d2, double d3, double d4, double d5, int i) {
        CommonDraw.drawLine(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), i);
    }

    @Override
    public void drawOval(Canvas canvas, double d, double d2, double d3, double d4, double d5, int i, int i2) {
        CommonDraw.drawOval(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), i, i2);
    }

    @Override
    public void drawQrCode(Canvas canvas, String str, double d, double d2, double d3, int i) {
        CommonDraw.drawQrCode(canvas, str, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), i);
    }

    @Override
    public void drawRectangle(Canvas canvas, double d, double d2, double d3, double d4, double d5, int i, int i2) {
        CommonDraw.drawRectangle(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), i, i2);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, int i, int i2) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), i, i2);
    }

    @Override
    public void drawText(Canvas canvas, String str, double d, double d2, double d3, double d4, double d5, double d6, float f, byte b, int i, int i2, boolean z, String str2) {
        CommonDraw.drawText(canvas, str, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), f, b, i, i2, z, str2);
    }

    /**
     * A 1 mm offset only when i == 2; otherwise none.
     */
    public double getOffsetMm(int i) {
        return i == 2 ? 1.0d : 0.0d;
    }

    /**
     * On a non-zero reply the status is set to 4 before throwing, so printStatus shows the failure
     * even if the exception is caught higher up.
     */
    @Override
    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(this.outputStream, this.inputStream, 16, this.callback) != 0) {
            this.printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        PrintLogger.info("B21PrintTask", "sendPageStart", "页开始成功");
    }

    /**
     * The longer overloads follow the same rule: every double is converted from millimetres.
     */
    @Override
    public void drawCircle(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, int i) {
        CommonDraw.drawCircle(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), i);
    }

    @Override
    public void drawLine(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, double d7, int i) {
        CommonDraw.drawLine(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), mm2Pix(d7), i);
    }

    @Override
    public void drawOval(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, double d7, int i, int i2) {
        CommonDraw.drawOval(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), mm2Pix(d7), i, i2);
    }

    @Override
    public void drawRectangle(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, double d7, int i, int i2) {
        CommonDraw.drawRectangle(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), mm2Pix(d7), i, i2);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double d, double d2, double d3, double d4, double d5, double d6, double d7, double d8, int i, int i2) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), mm2Pix(d7), mm2Pix(d8), i, i2);
    }

    @Override
    public void drawText(Canvas canvas, String str, double d, double d2, double d3, double d4, double d5, double d6, float f, byte b, int i, int i2, boolean z, Typeface typeface) {
        CommonDraw.drawText(canvas, str, mm2Pix(d), mm2Pix(d2), mm2Pix(d3), mm2Pix(d4), mm2Pix(d5), mm2Pix(d6), f, b, i, i2, z, typeface);
    }

    /**
     * Passed as the limit to getTrimming in calcMarginPixels.
     */
    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpiScale() {
        return 8.0f;
    }
}
