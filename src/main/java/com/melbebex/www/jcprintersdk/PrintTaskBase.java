/*
 * Implements the PrintTask calls these tasks share. startJob only stores the callback; pause and
 * resume set jobStatus and report through it; cancelPrint only raises a flag, and nothing here
 * stops a page. Progress goes to the main thread through handler. generatePageData turns either a
 * bitmap or a rendered label into a page bitmap fitted by the subclass's getTrimmingOffsets. The
 * byte-array overload and every drawing and packet hook here do nothing.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.niimbot.canvas.image.NBCanvasImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Base of the print tasks that hand pages to another maker's SDK instead of writing packets. A
 * page's data is the bitmap itself. jobStatus: 0 idle, 1 printing, 2 paused, 4 failed.
 */
public abstract class PrintTaskBase implements PrintTask {

    /**
     * Set by startJob(PrintCallback); every report in this class does nothing while it is null.
     */
    public PrintCallback printCallback;
    public int jobStatus = 0;
    /**
     * Set by cancelPrint and never cleared in this class, so it stays set for the next job unless
     * a subclass clears it.
     */
    public boolean cancelled = false;
    public int labelType = 0;
    public final Object lock = new Object();
    /**
     * Bound to the main looper, so progress callbacks run on the UI thread whichever thread
     * prints.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public abstract int getDotsPerMm();

    public abstract int getDeviceWidthDots();

    /**
     * How a page bitmap is fitted to the head, in pixels, read as the tasks build it: the first
     * entry moves the image right (blank columns on its left), the second is cut off the right
     * and the fourth off the bottom. The third is left 0.
     */
    public abstract int[] getTrimmingOffsets(int rotation, int width, int height, int dotsPerMm);

    public boolean cancelPrint() {
        // Always returns true; no command goes to the printer here.
        cancelled = true;
        return true;
    }

    public void pausePrint() {
        // Only the state and the callback change; nothing is sent, so the printer does not stop
        // here.
        jobStatus = 2;
        if (printCallback != null) {
            printCallback.onPause(true);
        }
    }

    /**
     * Errors raised before startJob are dropped, since there is no callback yet.
     */
    public void notifyError(int errorCode) {
        if (printCallback != null) {
            printCallback.onError(errorCode);
        }
    }

    /**
     * The image file must exist and the template must be a JSON object.
     */
    public boolean isTemplateValid(String imagePath, String template) {
        // Checked in this order: path null, file missing, template null, then JSON parse. Any
        // failing step gives false without reporting an error.
        if (imagePath == null || !new File(imagePath).exists() || template == null) {
            return false;
        }
        try {
            new JSONObject(template);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The template as JSON, or null (error 1540 reported) when it is not JSON.
     */
    public JSONObject parseTemplate(String imagePath, String template) {
        try {
            return new JSONObject(template);
        } catch (JSONException e) {
            notifyError(1540);
            return null;
        }
    }

    public int getPrintQuantity(String template) throws JSONException {
        // Throws JSONException when printQuantity is missing or not a number, rather than
        // defaulting.
        return new JSONObject(template).getInt("printQuantity");
    }

    /**
     * Reports copy copyIndex (counted from 0) of the single page as printed.
     */
    public void sendPrintTimes(final int copyIndex) {
        // printCallback is read when the posted runnable runs, not when it is posted. The page
        // count is fixed at 1: copyIndex 0 reports onProgress(1, 1, empty map), and copyIndex 2
        // reports (1, 3, ...).
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (printCallback != null) {
                    printCallback.onProgress(1, copyIndex + 1, new HashMap<String, Object>());
                }
            }
        });
    }

    public void finishJob() {
        // Resets to idle without telling the callback.
        jobStatus = 0;
    }

    @Override
    public void startJob(PrintCallback printCallback) {
        this.printCallback = printCallback;
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        pausePrint();
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Sets printing again and reports onResume(true); as with pause, nothing is sent to the
        // printer.
        jobStatus = 1;
        if (printCallback != null) {
            printCallback.onResume(true);
        }
    }

    /**
     * The page bitmap fitted by getTrimmingOffsets; error 6147 and null when nothing is left.
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height, int index, int top, int left, int bottom, int right) {
        // Offsets are in pixels. A 400 x 240 bitmap with offsets {16, 8, 0, 4} keeps its top-left
        // 392 x 236 pixels, and the page is 408 x 236 with columns 0 to 15 white.
        int[] crop = getTrimmingOffsets(orientation, bitmap.getWidth(), bitmap.getHeight(), getDotsPerMm());
        int w = bitmap.getWidth() - crop[1];
        int h = bitmap.getHeight() - crop[3];
        if (w <= 0 || h <= 0) {
            notifyError(6147);
            return null;
        }
        int[] pixels = new int[w * h];
        // getPixels reads from (0, 0), so the cut always comes off the right and bottom edges.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap page = Bitmap.createBitmap(crop[0] + w, h, Bitmap.Config.ARGB_8888);
        // White first so the shifted-in columns print blank. setPixels then replaces pixels
        // without blending, so transparent source pixels stay transparent.
        page.eraseColor(Color.WHITE);
        page.setPixels(pixels, 0, w, crop[0], 0, w, h);
        return page;
    }

    @Override
    public Object generatePageData(int orientation, byte[] data, int width, int height, int top, int left, int bottom, int right, int border) {
        // Always null; raw byte pages are not built by these tasks.
        return null;
    }

    /**
     * The label drawn by the renderer as BasePrintTask draws it, then fitted as a committed page
     * bitmap. Errors are reported (6656 for JSON ones) and give null.
     */
    @Override
    public Object generatePageData(String printData, String printerInfoData, int labelIndex) {
        try {
            // printerInfoData must hold a printerImageProcessingInfo object, else JSONException
            // gives 6656; a missing orientation in it reads as 0.
            JSONObject param = new JSONObject(printerInfoData).getJSONObject("printerImageProcessingInfo");
            NBCanvasImage image = BasePrintTask.renderLabel(printData, param, param.optInt("orientation"), getDotsPerMm(), new float[4]);
            // The renderer gives A, R, G, B bytes per pixel.
            int[] pixels = new int[image.width * image.height];
            for (int i = 0; i < pixels.length; i++) {
                // & 0xFF turns each signed byte into 0 to 255; without it a channel byte of 0xFF
                // would be -1.
                pixels[i] = Color.argb(image.data[4 * i] & 0xFF, image.data[4 * i + 1] & 0xFF, image.data[4 * i + 2] & 0xFF, image.data[4 * i + 3] & 0xFF);
            }
            Bitmap page = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
            // The renderer has turned the page already, so its width lies across the head.
            return generatePageData(0, page, 0, 0, labelIndex, 0, 0, 0, 0);
        } catch (JSONException e) {
            notifyError(6656);
        } catch (JCPrinter.PrinterException e) {
            // The renderer's own error code is passed on unchanged; other exceptions are not
            // caught.
            notifyError(e.errorCode);
        }
        return null;
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    /**
     * This and the hooks below are PrintTask's packet-building and drawing calls. They are left
     * empty here, so drawing on a Canvas through this task produces nothing.
     */
    @Override
    public void setTotalQuantityOfPrints(int printTotalNumber) {
    }

    @Override
    public void startJob(double width, double height, int copies, double mWidth, double mHeight, double mPixWidth, double mPixHeight) {
    }

    @Override
    public void startPage(Canvas canvas, int pageNumber) {
    }

    @Override
    public void endPage(int pageQuantity) {
    }

    @Override
    public void commitJob(boolean commitSuccess, int totalNumber, int printNumber, String printStatus, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
    }

    @Override
    public void drawQrCode(Canvas canvas, String text, double x, double y, double size, int printNumber) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String text, int codeType, double x, double y, double width, double height, double scaleX, double scaleY, int textSize, int printNumber) {
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double size, double rotate, double scaleX, double scaleY, int lineWidth) {
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double size, double rotate, int lineWidth) {
    }

    @Override
    public void drawLine(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth) {
    }

    @Override
    public void drawLine(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double lineWidth, int move) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth, int move) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, int lineWidth, int move) {
    }

    @Override
    public void drawOval(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, double scaleX, double scaleY, int lineWidth, int move) {
    }

    @Override
    public void drawOval(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double rotate, int lineWidth, int move) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double xRadio, double yRadio, double scaleX, double scaleY, int lineWidth, int move) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double mStartX, double mStartY, double mEndX, double mEndY, double xRadio, double yRadio, int lineWidth, int move) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int rotate) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double xSize, double ySize, double xScal, double yScal, float textSize, byte alignment, int angle, int font, boolean width, String pitchSize) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double xSize, double ySize, double xScal, double yScal, float textSize, byte alignment, int angle, int font, boolean width, Typeface typeface) {
    }
}
