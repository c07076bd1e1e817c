/*
 * Implements a printer whose drawing calls take millimetre values and pass them through mm2Pix
 * before handing them to CommonDraw. Colours, font size, alignment and rotation pass through
 * unchanged. Margins combine an offset used only for label type 2 with right-side trimming against
 * a 384 maximum width. Page start is sent through DataSend, and a failure both sets the print
 * state and throws. Job and page hooks such as startJob, startPage and endPage are empty here, and
 * getInstance hands out one lazily created shared instance.
 */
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

public class PrintJobBase extends BasePrinter {
    public static PrintJobBase instance;

    public PrintJobBase() {
        new ArrayList<>();
    }

    public static PrintJobBase getInstance() {
        if (instance == null) {
            // The null check is repeated inside the class lock because another thread may have
            // created the instance while this one waited.
            synchronized (PrintJobBase.class) {
                if (instance == null) {
                    instance = new PrintJobBase();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        int[] margins = new int[4];
        margins[0] = 0;
        margins[1] = 0;
        // Only the right cut position is used, so trimming lands in position 3 alone, while
        // positions 0 and 1 stay zero.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        // Position 2 holds the offset in pixels, which is nonzero only for label type 2.
        margins[2] = mm2Pix(getOffsetMm(labelType));
        margins[3] = trimming;
        return margins;
    }

    @Override
    @Deprecated
    public void commitJob(boolean commitSuccess, int totalNumber, int printNumber, String printStatus, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Only logs a warning. None of the arguments are used, and nothing is committed or sent.
        LogFileUtils.w("B21PrintTask", "call deprecated function:commitJob");
    }

    @Override
    public void endPage(int pageIndex) {
    }

    @Override
    public Bitmap getPreview() {
        // No preview is produced; callers get null.
        return null;
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
    }

    @Override
    public void startJob(double width, double height, int pageType, double marginLeft, double marginRight, double marginTop, double marginBottom) {
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String content, int type, double x, double y, double barcodeWidth, double barcodeHeight, double barWidth, double barHeight, int barcodeLevel, int rotate) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double targetWidth, double targetHeight, int rotate) {
        // Position and target size are converted from millimetres. The bitmap and rotation are
        // passed as given.
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(targetWidth), mm2Pix(targetHeight), rotate);
    }

    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double r, double lineWidth, int color) {
        CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(r), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, int color) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), color);
    }

    @Override
    public void drawOval(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double size, int rotate) {
        // The single size value is converted like the coordinates. Content and rotation pass
        // unchanged.
        CommonDraw.drawQrCode(canvas, content, mm2Pix(x), mm2Pix(y), mm2Pix(size), rotate);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radiusX, double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radiusX), mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double maxWidth, double maxHeight, double fontWidth, double lineSpacing, float fontSize, byte alignment, int fontHeightRatio, int rotate, boolean bold, String fontPath) {
        // Every length, including font width and line spacing, goes through mm2Pix. fontSize and
        // fontHeightRatio are passed raw.
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(maxWidth), mm2Pix(maxHeight), mm2Pix(fontWidth), mm2Pix(lineSpacing), fontSize, alignment, fontHeightRatio, rotate, bold, fontPath);
    }

    /**
     * A 1 mm offset only for label type 2; otherwise none.
     */
    public double getOffsetMm(int labelType) {
        return labelType == 2 ? 1.0d : 0.0d;
    }

    @Override
    public void sendPageStart() {
        // The 16 is passed straight to the start instruction. On a nonzero reply, printState is
        // set to 4 before the throw, so the state is already updated when the exception reaches
        // the caller.
        if (DataSend.printPageStartInstructionSend(this.outputStream, this.inputStream, 16, this.callback) != 0) {
            this.printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        PrintLogger.info("B21PrintTask", "sendPageStart", "页开始成功");
    }

    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double r, double lineWidth, double dash, double gap, int color) {
        // The dashed overloads also convert the dash and gap lengths, so the dash pattern is
        // scaled with the rest of the shape.
        CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(r), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), color);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, double dash, double gap, int color) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), color);
    }

    @Override
    public void drawOval(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, double dash, double gap, int lineColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dash, double gap, int lineColor, int fillColor) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radiusX, double lineWidth, double dash, double gap, int lineColor, int fillColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(radiusX), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double maxWidth, double maxHeight, double fontWidth, double lineSpacing, float fontSize, byte alignment, int fontHeightRatio, int rotate, boolean bold, Typeface typeface) {
        // Uses the same conversions as the font-path overload, but takes a Typeface directly
        // instead of a path.
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(maxWidth), mm2Pix(maxHeight), mm2Pix(fontWidth), mm2Pix(lineSpacing), fontSize, alignment, fontHeightRatio, rotate, bold, typeface);
    }

    @Override
    public int getMaxWidth() {
        // This limit is passed to getTrimming in calcMarginPixels.
        return 384;
    }

    @Override
    public float getDpiScale() {
        return 8.0f;
    }
}
