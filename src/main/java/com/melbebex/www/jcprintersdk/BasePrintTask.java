/*
 * Turns label images into printer page data and streams that data to a printer over a pair of byte
 * streams. A generatePageData overload crops raw RGBA bytes, a rendered JSON label or a Bitmap to
 * the printable area, reduces each pixel to 0x00 or 0xFF and encodes the result with
 * createPageData. startJob with streams must come first, since it stores the streams and callback
 * that every send helper uses. commitData then stores a ProgressTracker and calls printPage, which
 * sends start job once and, per copy, page start, page height, line data and end page. pause,
 * cancelJob and endJob share printState and jobLock with printPage and send the end-job command.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;
import com.niimbot.canvas.image.NBCanvasImageApiSzwy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for a print job; subclasses supply getMaxWidth, getDpiScale and
 * calcMarginPixels. printState holds plain ints. 0 is set by startJob, resume and endJob, and 1
 * once print start has been sent. pause sets 2 and then 6, cancelJob and failed page generation
 * set 3, and failed sends set 4. commitData only proceeds from 0, 1 or 5.
 */
public abstract class BasePrintTask implements PrintTask {

    /**
     * Static, so one value is shared by every task; sendPageData reads it per line.
     */
    public static int chunkHeight = 200;
    /**
     * Set by commitData and cleared by cancelJob; printPage copies it into a local first, so
     * clearing it does not stop a loop already running.
     */
    public ProgressTracker pagePrintTask;
    /**
     * Read by every send helper; set by the stream-taking startJob, and endJob fills it only while
     * it is still null.
     */
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Set by both startJob overloads; resume, sendEndJob and handleException check it for null,
     * but the notify methods, pause and the generatePageData overloads call it directly.
     */
    public PrintCallback callback;
    /**
     * Written from printerImageProcessingInfo.printQuantity by the JSON overload of
     * generatePageData.
     */
    public int printQuantity = 0;
    /**
     * commitData stores its url argument here, not its jobKey argument.
     */
    public String jobKey;
    /**
     * The single PrintData that printPage sends once per copy until the tracker reports finished.
     */
    public PrintData currentPage;
    /**
     * Posts progress and ribbon callbacks to the main looper's thread, whichever thread printPage
     * runs on.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 unless set elsewhere; the Bitmap overload of generatePageData passes it to
     * calcMarginPixels as the paper type.
     */
    public int orientationDegree = -1;
    /**
     * Reset to 1 by the stream-taking startJob and returned by getPageIndex.
     */
    public int pageIndex = 1;
    /**
     * Non-null only while sendDataPacket is spinning after a line.
     */
    public StringBuffer delayBuffer;

    //Print state
    public AtomicInteger printState = new AtomicInteger();

    public final Object auxLock = new Object();

    /**
     * pause copies progressMarker here; resume, cancelJob and both startJob overloads zero it.
     */
    public int resumeMarker = 0;

    public int progressMarker = 0;

    public int maxTimeoutCount = 200;

    // Guards print state changes while pages are being sent
    public final Object jobLock = new Object();


    public boolean ready = false;

    public BasePrintTask() {
    }

    /**
     * Empty in this class; the streams and callback reach the task through startJob instead.
     */
    @Override
    public void commitJob(String url, String orientation, String direction, OutputStream outputStream, InputStream inputStream) {
    }

    @Override
    public void commitJob(boolean hasPrintEnd, int quantityPage, int quantityTotal, String uploadId, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
    }

    /**
     * Runs under jobLock so the end-job command cannot interleave with printPage's page sends.
     * printPage releases jobLock only during its 10 ms wait between copies, so a pause takes
     * effect between pages, never inside one.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.debug("s0", "pause", "begin, state:" + printState.get());
        synchronized (jobLock) {
            resumeMarker = progressMarker;
            printState.set(2);
            // The result of sendEndJob is ignored; the state moves to 6 whether or not the printer
            // acknowledged.
            sendEndJob();
            printState.set(6);
        }
        // printPage turns the heartbeat off while printing, so it is turned back on once the job
        // stops.
        HeartbeatManager.getInstance().setEnabled(true);
        callback.onPause(true);
        PrintLog.debug("s0", "pause", "end, state:" + printState.get());
    }

    /**
     * Sends nothing to the printer; setting the state back to 0 makes the next commitData pass the
     * state gate and makes printPage send start job again.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLog.debug("s0", "resume", "begin");
        resumeMarker = 0;
        progressMarker = 0;
        printState.set(0);

        if (callback != null) {
            callback.onResume(true);
        }
        PrintLog.debug("s0", "resume", "end " + printState);
    }

    /**
     * Sets the shared DataSend.sCancelJob flag, which startJob clears again. Always returns true,
     * even when sendEndJob reports a failure.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        PrintLog.debug("s0", "cancelJob", "call method");
        DataSend.sCancelJob = true;
        pagePrintTask = null;
        // In state 6, pause has already sent end job, so the method only clears the markers and
        // returns, leaving the state at 6.
        synchronized (jobLock) {
            if (printState.get() == 6) {
                resumeMarker = 0;
                progressMarker = 0;
                return true;
            }
            sendEndJob();
        }
        // State 3 fails printPage's loop condition, which requires 1, and makes commitData reject
        // later pages.
        printState.set(3);
        HeartbeatManager.getInstance().setEnabled(true);
        resumeMarker = 0;
        progressMarker = 0;

        return true;
    }


    /**
     * Synchronized on this, not on jobLock, so it serialises page submissions but does not block
     * pause or cancelJob. States 2, 3, 4 and 6 drop the page silently.
     */
    @Override
    public synchronized void commitData(ProgressTracker pagePrintTask, String jobKey, String url) {
        int curState = printState.get();
        if (curState != 0 && curState != 1 && curState != 5) {
            return;
        }
        this.pagePrintTask = pagePrintTask;

        PrintLog.debug("s0", "commitData", "task is " + pagePrintTask.toString());
        this.jobKey = url;
        // pagePrintTask.data must hold a PrintData or the cast throws.
        currentPage = (PrintData) pagePrintTask.data;

        // printPage handles PrinterException itself; anything else, such as a null stream, is only
        // printed here.
        try {
            printPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * handleException reads this to stay silent about errors raised after a cancel.
     */
    public boolean isCancelled() {
        return printState.get() == 3;
    }

    /**
     * Streams passed in are adopted only if none are set yet. End job is skipped in states 6 and
     * 3, because pause and cancelJob have already sent it. A PrinterException is reported and
     * gives false, and the heartbeat is re-enabled on both paths.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        try {
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }
            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }

            int state = printState.get();
            if (state != 6) {
                if (state != 3) {
                    sendEndJob();
                }
            }
            printState.set(0);
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
            return false;
        } finally {
            HeartbeatManager.getInstance().setEnabled(true);
        }
        return true;
    }

    /**
     * Works on a local copy of pagePrintTask, so cancelJob clearing the field does not cause a
     * null dereference mid-loop. In state 5 nothing is sent: start job is sent only from 0, and
     * the loop needs 1.
     */
    public void printPage() {
        final ProgressTracker task = pagePrintTask;
        try {
            // Clears any ignored error codes left from an earlier page before this page is sent.
            DataProcess.setIgnoredErrors(new byte[0]);
            // canPrintPage always returns true in this class, so the heartbeat is disabled unless
            // a subclass overrides it.
            if (canPrintPage()) {
                HeartbeatManager.getInstance().setEnabled(false);
            }
            synchronized (jobLock) {
                PrintLog.debug("s0", "printPage", "begin state:" + printState.get());
                // A pause in progress (2) or a cancel (3) drops this page without sending
                // anything.
                if (printState.get() == 2 || printState.get() == 3) {
                    return;
                }
                PrintLog.info("NiimbotPrinterTask", "startJob", "printPage");
                // From 0, sendStartJob moves the state to 1 or throws, so the loop below runs only
                // after start job succeeded.
                if (printState.get() == 0) {
                    sendStartJob();
                }
                // Each pass sends the same currentPage as one copy and advances the tracker. The
                // loop ends when the tracker is finished or another thread changes the state away
                // from 1.
                while (!task.isFinished() && (printState.get() == 1)) {
                    PrintLog.debug("s0", "printPage", "send PageData begin");

                    sendPageStart();
                    sendPageHeight(currentPage);
                    sendPageData(currentPage);
                    sendEndPage();
                    task.advance();

                    notifyProgress(task.getPageIndex(), task.getQuantityIndex());
                    // Breaks only when no copies remain and the state is 2. In every other case
                    // wait(10) releases jobLock for up to 10 ms so pause or cancelJob can run, and
                    // the loop condition is then checked again.
                    if (task.remain > 0 || printState.get() != 2) {
                        try {
                            jobLock.wait(10);
                        } catch (InterruptedException ex) {
                            // Restore the interrupted status
                            Thread.currentThread().interrupt();
                        }
                        PrintLog.debug("s0", "printPage", "send PageData end, state:" + printState.get());
                    } else {
                        PrintLog.debug("s0", "startPrint", "pagePrintTask.remain is" + task.remain + "----print state is " + printState);
                        break;
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any send failure marks the job failed (4) before the error is reported.
            printState.set(4);
            handleException(e);
        }
        PrintLog.debug("s0", "printPage", "end state:" + printState);
    }


    /**
     * Exceptions from checkEndJob propagate; endJob catches PrinterException, while pause and
     * cancelJob do not. A non-zero result is reported as 5632 with a second argument of 3 and
     * gives false.
     */
    public boolean sendEndJob() {
        PrintLog.debug("s0", "sendEndJob", "begin");
        try {
            int result = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            if (result == 0) {
                return true;
            }
            if (callback != null) {
                callback.onError(5632, 3);
            }
        } finally {
            PrintLog.debug("s0", "sendEndJob", "end");
        }
        return false;
    }

    @Override
    public ProgressTracker getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * Every line packet of every LinePage is written in order. After each LinePage, while the
     * remaining height is at least chunkHeight, the printer is asked to confirm a numbered check.
     */
    public void sendPageData(PrintData pageData) {
        int height = pageData.height;
        PrintLog.debug("s0", "sendPrintData", "pageHeight is " + height);
        int count = 1;

        for (PrintData.LinePage line : pageData.pages) {
            PrintData.LineData[] lineArr = line.lines;
            for (PrintData.LineData lineData : lineArr) {
                sendDataPacket(lineData);
            }
            // Example with chunkHeight 200 and a page height of 450: after the first group 450 ≥
            // 200 gives check 1 and leaves 250, the second group gives check 2 and leaves 50, and
            // the third group has no check. The last argument is true only when the state is 0.
            if (height >= chunkHeight) {
                boolean result = DataCheck.printCheckData200(outputStream, inputStream, count++, printState.get() == 0);
                height -= chunkHeight; // 减去分段高度
                if (!result) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    /**
     * Throws 5642 on a non-zero reply without touching printState; printPage's catch then sets 4.
     */
    public void sendPageHeight(PrintData pageData) {
        int result = DataSend.printPageHeightInstructionSend(pageData.height, outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * A non-zero reply throws 5638, and printPage turns that into state 4.
     */
    public void sendEndPage() {
        int result = DataCheck.checkEndPage(15, outputStream, inputStream, callback);
        PrintLog.info("s0", "sendEndPage", "receive response");
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * Unlike the other page helpers, this sets state 4 itself before throwing 5637.
     */
    public void sendPageStart() {
        int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        PrintLog.info("NiimbotPrinterTask", "sendPageStart", "页开始成功");
    }

    /**
     * Sends start job at once on the streams already stored. On failure, sendStartJob sets state 4
     * and the error goes to handleException.
     */
    @Override
    public void startJob(PrintCallback printCallback) {
        resumeMarker = 0;
        callback = printCallback;
        DataSend.sCancelJob = false;
        try {
            sendStartJob();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Only stores the streams and callback and sets state 0; start job itself is sent later by
     * printPage on the first commitData.
     */
    @Override
    public void startJob(PrintCallback printCallback, InputStream inputStream, OutputStream outputStream) {
        resumeMarker = 0;
        pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        callback = printCallback;
        PrintLog.info("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        //复位打印任务取消标记
        DataSend.sCancelJob = false;
        try {
            HeartbeatManager.getInstance().setEnabled(false);
            printState.set(0);
            PrintLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    @Override
    public void startJob(double taskId, double hPrintQuantity, int printDensity, double printerWidthMM, double printerHeightMM, double orientationDegree, double printerResolutionDPI) {

    }

    /**
     * byteArray holds 4 bytes per pixel, with R, G and B at offsets 1 to 3. calcMarginPixels
     * returns the crop as top, left, bottom, right in pixels, and only pixels inside that crop go
     * into the buffer, one byte each. top, left, bottom and right are then measured inward from
     * the crop edges and forced to 0xFF.
     */
    @Override
    public Object generatePageData(final int orientation, byte[] byteArray, final int width, final int height, int top, int left, int bottom, int right, int border) {
        if (byteArray.length < 4 * width * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        // The orientation argument goes into the paperType slot, and rotation is 0.
        int[] area = calcMarginPixels(orientation, 0, width, height);
        int x, xEnd, y, yEnd;
        x = area[1];
        y = area[0];
        xEnd = width - area[3];
        yEnd = height - area[2];
        ByteBuffer buffer = ByteBuffer.allocate((xEnd - x) * (yEnd - y));
        if ((left + right) > width
                || (top + bottom) > height
                || top < 0 || left < 0 || bottom < 0 || right < 0) {
            throw new JCPrinter.PrinterException(5376);
        }

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Example: width 10, area {0,1,0,1} and left 2 keep columns 1 to 8. Columns 1 and
                // 2 are forced white because x + left is 3, and columns 3 to 8 keep their pixels.
                if ((x <= i && i < xEnd) && (y <= j && j < yEnd)) {
                    // Pixels in the margin band are filled with 0xFF
                    boolean isBorder = !((x + left <= i && i < xEnd - right)
                            && (y + top <= j && j < yEnd - bottom));
                    int position = i + j * width;
                    byte alpha = byteArray[position * 4];

                    if (isBorder) {
                        buffer.put((byte) 0xFF);

                    } else {
                        byte R, G, B;
                        try {
                            R = byteArray[position * 4 + 1];
                            G = byteArray[position * 4 + 2];
                            B = byteArray[position * 4 + 3];
                        } catch (Exception e) {
                            R = (byte) 0xFF;
                            G = (byte) 0xFF;
                            B = (byte) 0xFF;
                        }
                        // Only exact white (all three bytes 0xFF) stays 0xFF; any other colour
                        // becomes 0x00. For example, R=0xFF, G=0xFF, B=0xFE gives 0x00.
                        byte gray = (byte) (((R == (byte) 0xFF) && (G == (byte) 0xFF) && (B == (byte) 0xFF)) ? 0xFF : 0x00);
                        buffer.put(gray);
                    }
                }
            }
        }
        ImageParam image = new ImageParam();
        image.width = width - area[1] - area[3];
        image.height = height - area[0] - area[2];
        image.data = buffer.array();

        PrintLog.debug("s0", "generatePageData", "pageHeight is " + image.height);

        // Both checks use the cropped width, so a page wider than getMaxWidth is rejected only
        // after cropping.
        if (image.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }

        if (image.width <= 0 || image.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }

        PrintData resultPageData = createPageData(image.data, image.width, image.height, false, true);
        // The size in mm is the full width and height before cropping, divided by the dots-per-mm
        // scale.
        resultPageData.widthMm = width / getDpiScale();
        resultPageData.heightMm = height / getDpiScale();
        resultPageData.height = image.height;
        resultPageData.width = image.width;
        resultPageData.data = image.data;
        resultPageData.rotation = 0;

        return resultPageData;
    }

    /**
     * printerInfoData must contain printerImageProcessingInfo with printQuantity, width and height
     * in mm, and optionally orientation. Any failure sets state 3, reports through the callback
     * and returns null. PrinterException reports its own code, and every other error reports 6656.
     */
    @Override
    public Object generatePageData(String printData, String printerInfoData, int paperType) {
        try {
            JSONObject infoDataJSon = new JSONObject(printerInfoData);

            JSONObject param = infoDataJSon.getJSONObject("printerImageProcessingInfo");
            printQuantity = param.getInt("printQuantity");
            double printerDataWidth = param.getDouble("width");
            double printerDataHeight = param.getDouble("height");

            if (printerDataWidth <= 0 || printerDataHeight <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }

            int orientation = 0;
            if (param.has("orientation")) {
                orientation = param.getInt("orientation");
            }
            // Only the four right angles are accepted, and orientation defaults to 0 when absent.
            if (!(orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270)) {
                throw new JCPrinter.PrinterException(6400);
            }
            // The page size in pixels feeds only calcMarginPixels; the crop bounds below use the
            // rendered image's own width and height.
            int pageWidth = mm2Pix(printerDataWidth);
            int pageHeight = mm2Pix(printerDataHeight);
            int[] area = calcMarginPixels(paperType, orientation, pageWidth, pageHeight);

            PrintLog.debug("s0", "generatePageData", "SDK测试-开始生成数据，打印数据为:" + printData + ",打印机信息数据为:" + infoDataJSon.toString());

            float[] margins = new float[]{0, 0, 0, 0};
            // renderLabel fills margins in place, in the order top, left, bottom, right.
            NBCanvasImage image = renderLabel(printData, param, orientation, getDpiScale(), margins);
            float marginTop = margins[0];
            float marginLeft = margins[1];
            float marginBottom = margins[2];
            float marginRight = margins[3];

            int x, xEnd, y, yEnd;
            x = area[1];
            y = area[0];
            xEnd = image.width - area[3];
            yEnd = image.height - area[2];
            ByteBuffer buffer = ByteBuffer.allocate((xEnd - x) * (yEnd - y));

            byte[] byteArrayTemp = image.data;

            // Same crop and threshold as the byte-array overload, but over the rendered image,
            // with the label's margins marking the forced-white band.
            for (int j = 0; j < image.height; j++) {
                for (int i = 0; i < image.width; i++) {
                    if ((x <= i && i < xEnd) && (y <= j && j < yEnd)) {
                        // Pixels in the margin band are filled with 0xFF
                        boolean isBorder = !((x + marginLeft <= i && i < xEnd - marginRight)
                                && (y + marginTop <= j && j < yEnd - marginBottom));
                        int position = i + j * image.width;

                        if (isBorder) {
                            buffer.put((byte) 0xFF);

                        } else {
                            byte R, G, B;
                            try {
                                R = byteArrayTemp[position * 4 + 1];
                                G = byteArrayTemp[position * 4 + 2];
                                B = byteArrayTemp[position * 4 + 3];
                            } catch (Exception e) {
                                R = (byte) 0xFF;
                                G = (byte) 0xFF;
                                B = (byte) 0xFF;
                            }
                            byte gray = (byte) (((R == (byte) 0xFF) && (G == (byte) 0xFF) && (B == (byte) 0xFF)) ? 0xFF : 0x00);
                            buffer.put(gray);
                        }
                    }
                }
            }

            ImageParam imageParam = new ImageParam();
            imageParam.width = image.width - area[1] - area[3];
            imageParam.height = image.height - area[0] - area[2];

            imageParam.data = buffer.array();

            PrintData pageData2 = createPageData(imageParam.data, imageParam.width,
                    imageParam.height, false, true);

            // The size in mm comes directly from the JSON values, not from the pixel dimensions.
            pageData2.widthMm = printerDataWidth;
            pageData2.heightMm = printerDataHeight;
            pageData2.data = imageParam.data;
            pageData2.rotation = orientation;
            return pageData2;
        } catch (JSONException e) {
            printState.set(3);
            callback.onError(6656);
        } catch (JCPrinter.PrinterException e) {
            printState.set(3);
            callback.onError(e.errorCode);
        } catch (Exception e) {
            printState.set(3);
            callback.onError(6656);
        }
        return null;
    }

    /**
     * The label printData drawn by the label renderer at dotsPerMm dots per mm, as
     * printerImageProcessingInfo (param) lays it out: width and height in mm, margin, offsets.
     * The margins are copied into margins. Bad margins throw PrinterException 5376, no image
     * 6656 and an empty one 6147.
     */
    public static NBCanvasImage renderLabel(String printData, JSONObject param, int orientation, float dotsPerMm, float[] margins) throws JSONException {
        double printerDataWidth = param.getDouble("width");
        double printerDataHeight = param.getDouble("height");
        // When margin is absent, the caller's margins array is left unchanged; the JSON overload
        // passes zeros.
        if (param.has("margin")) {
            JSONArray array = param.getJSONArray("margin");
            if (array.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < array.length(); i++) {
                double margin = array.getDouble(i);
                if (margin < 0) {
                    throw new JCPrinter.PrinterException(5376);
                } else {
                    margins[i] = (float) margin;
                }
            }
        }

        float marginTop = margins[0];
        float marginLeft = margins[1];
        float marginBottom = margins[2];
        float marginRight = margins[3];

        // optInt yields 0 when the key is missing, so both offsets are optional.
        int hOffset = param.optInt("horizontalOffset");
        int vOffset = param.optInt("verticalOffset");

        // The margins are compared with width and height, so they must be in the same unit. This
        // check also covers margins the caller supplied when the JSON has none.
        if ((marginLeft + marginRight > printerDataWidth) ||
                (marginTop + marginBottom > printerDataHeight) ||
                marginTop < 0 ||
                marginLeft < 0 ||
                marginBottom < 0 ||
                marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }

        // The margins are passed as top, left, bottom, right, and the offsets as vertical then
        // horizontal.
        NBCanvasImage image = NBCanvasImageApi.nPrintDrawMargin(orientation, printData, dotsPerMm, dotsPerMm,
                false, new float[]{marginTop, marginLeft, marginBottom, marginRight}, new float[]{vOffset, hOffset}, new int[0]);

        // The minimum length is 4 bytes per square mm of the label, not per rendered pixel; for
        // example, a 50 × 30 mm label needs at least 6000 bytes.
        if (image == null || image.data == null || image.data.length < 4.0 * printerDataWidth * printerDataHeight) {
            throw new JCPrinter.PrinterException(6656);
        }
        if (image.width <= 0 || image.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        return image;
    }


    /**
     * Every failure, whatever its code, sets state 3, reports 6656 and returns null.
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bm, float pageWidth, float pageHeight, int index, int top, int left, int bottom, int right) {
        try {
            if (!(orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270)) {
                throw new JCPrinter.PrinterException(6400);
            }
            // mm2Pix rounds up, so the canvas covers the whole page.
            final int bitmapWidth = BasePrintTask.this.mm2Pix(pageWidth);
            final int bitmapHeight = BasePrintTask.this.mm2Pix(pageHeight);

            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(bitmapWidth,
                    bitmapHeight,
                    android.graphics.Bitmap.Config.ARGB_8888);

            // Drawing onto a white canvas of page size makes any area bm does not cover white, and
            // clips any part of bm beyond the page.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);

            // The orientationDegree field, -1 unless set elsewhere, is passed as paperType, and
            // the orientation argument as rotation.
            int[] area = calcMarginPixels(orientationDegree, orientation,
                    BasePrintTask.this.mm2Pix(pageWidth),
                    BasePrintTask.this.mm2Pix(pageHeight));

            // The bitmap is placed as a base64 image covering the whole label, from 0,0 to
            // pageWidth × pageHeight. The resulting label JSON is then rendered with top, left,
            // bottom and right as its margins.
            NBCanvasImageApiSzwy.InitDrawingBoard(pageWidth, pageHeight, orientation, new String[0]);
            NBCanvasImageApiSzwy.DrawLableImage(Base64BitmapUtil.bitmapToBase64(bitmap), 0, 0, pageWidth, pageHeight, 0, 1, 127);
            byte[] data = NBCanvasImageApiSzwy.GenerateLableJson();
            NBCanvasImage nbCanvasBitmap = NBCanvasImageApi.nPrintDrawMargin(orientation, new String(data), getDpiScale(), getDpiScale(),
                    false, new float[]{top, left, bottom, right}, new float[]{0, 0}, new int[]{0xFF, 0, 0, 0});
            // Here the length check uses the rendered pixel dimensions, 4 bytes per pixel.
            if (nbCanvasBitmap == null || nbCanvasBitmap.data == null || nbCanvasBitmap.data.length < 4 * nbCanvasBitmap.width * nbCanvasBitmap.height) {
                throw new JCPrinter.PrinterException(6656);
            }
            if (nbCanvasBitmap.width <= 0 || nbCanvasBitmap.height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }

            int x, xEnd, y, yEnd;
            x = area[1];
            y = area[0];
            xEnd = nbCanvasBitmap.width - area[3];
            yEnd = nbCanvasBitmap.height - area[2];
            ByteBuffer buffer = ByteBuffer.allocate((xEnd - x) * (yEnd - y));

            byte[] byteArrayTemp = nbCanvasBitmap.data;

            for (int j = 0; j < nbCanvasBitmap.height; j++) {
                for (int i = 0; i < nbCanvasBitmap.width; i++) {
                    if ((x <= i && i < xEnd) && (y <= j && j < yEnd)) {
                        // Pixels in the margin band are filled with 0xFF
                        boolean isBorder = !((x + left <= i && i < xEnd - right)
                                && (y + top <= j && j < yEnd - bottom));
                        int position = i + j * nbCanvasBitmap.width;

                        if (isBorder) {
                            buffer.put((byte) 0xFF);

                        } else {
                            byte R, G, B;
                            try {
                                R = byteArrayTemp[position * 4 + 1];
                                G = byteArrayTemp[position * 4 + 2];
                                B = byteArrayTemp[position * 4 + 3];
                            } catch (Exception e) {
                                R = (byte) 0xFF;
                                G = (byte) 0xFF;
                                B = (byte) 0xFF;
                            }
                            byte gray = (byte) (((R == (byte) 0xFF) && (G == (byte) 0xFF) && (B == (byte) 0xFF)) ? 0xFF : 0x00);
                            buffer.put(gray);
                        }
                    }
                }
            }

            ImageParam image = new ImageParam();
            image.width = nbCanvasBitmap.width - area[1] - area[3];
            image.height = nbCanvasBitmap.height - area[0] - area[2];

            image.data = buffer.array();
            PrintData resultPage = createPageData(image.data, image.width, image.height, false, true);
            resultPage.widthMm = pageWidth;
            resultPage.heightMm = pageHeight;
            resultPage.data = image.data;
            resultPage.rotation = orientation;
            return resultPage;
        } catch (JCPrinter.PrinterException e) {
            printState.set(3);
            callback.onError(6656);
            return null;
        } catch (Exception e) {
            printState.set(3);
            callback.onError(6656);
            return null;
        }
    }


    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns a fresh empty set each call, so handleException reports every code unless a subclass
     * overrides this.
     */
    public HashSet<Integer> getIgnoredErrorCodes() {
        return new HashSet<>();
    }

    /**
     * An error is reported only when a callback exists, the job is not cancelled and the code is
     * not ignored.
     */
    public void handleException(JCPrinter.PrinterException e) {
        PrintLog.debug("s0", "handleException", e);
        if (callback != null) {
            if (!isCancelled() && !getIgnoredErrorCodes().contains(e.errorCode)) {
                callback.onError(e.errorCode);
            }
        }
    }


    /**
     * pageIndex and quantityIndex are captured when posted, but callback is read only when the
     * runnable runs on the main thread.
     */
    public void notifyProgress(final int pageIndex, final int quantityIndex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, quantityIndex, new HashMap<>());
            }
        });
    }

    public void notifyProgressWithData(final int pageIndex, final int quantityIndex, final HashMap<String, Object> ext) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, quantityIndex, ext);
            }
        });
    }

    /**
     * Forwards the ribbon meterage to the callback on the main thread.
     */
    public void notifyRibbonUsed(final double ribbonMeterage) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRibbonUsed(ribbonMeterage);
            }
        });
    }

    /**
     * Every generatePageData overload calls this with trimBlankRows false and zeroCountsByThird
     * true. The fixed 200 and getMaxWidth are passed to the encoder together with the data.
     */
    public PrintData createPageData(byte[] data, int dataWidth, int dataHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        return BitmapFrameEncoder.encodeBitmap(data, dataWidth, dataHeight, 200, getMaxWidth(), trimBlankRows, zeroCountsByThird);
    }


    /**
     * In state 1 the short-circuit skips sending, so a repeated call leaves the job started
     * without a second start command. A non-zero reply sets 4 and throws 2306.
     */
    public void sendStartJob() {
        if ((printState.get() != 1) && (DataSend.printStartInstructionSend(outputStream, inputStream) != 0)) {
            printState.set(4);
            throw new JCPrinter.PrinterException(2306);
        }
        PrintLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * Any fractional part of at least 1e-10 rounds up. With a scale of 8, 12.3 mm gives 98.4,
     * which becomes 99; 12.5 mm gives exactly 100. A fraction below 1e-10 is truncated, so
     * floating-point noise above a whole number does not add a pixel.
     */
    @Override
    public int mm2Pix(double mm) {
        double pix = mm * getDpiScale();

        if (pix - Math.floor(pix) >= 1e-10) {
            pix = (int) pix + 1;
        }
        return (int) pix;
    }

    public boolean canPrintPage() {
        return true;
    }

    /**
     * Each line's bytes are written as they are. The loop then spins until the millisecond clock
     * has advanced, which gives a pause of anywhere from almost nothing to about 1 ms, depending
     * on where in the tick it starts. An IOException becomes PrinterException 5632.
     */
    public void sendDataPacket(PrintData.LineData lineData) {
        try {
            DataSend.writeData(outputStream, lineData.data);

            // Busy-wait for about a millisecond after each line
            long currentTime = System.currentTimeMillis();
            delayBuffer = new StringBuffer();
            while ((System.currentTimeMillis() - currentTime) < 1) {
                delayBuffer.append("1111111111");
            }
            delayBuffer = null;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * A reply of 0 returns, -1 becomes 5632, and any other non-zero reply is thrown as its own
     * code.
     */
    public void sendPrintTimes(int printQuantity) {
        int result = DataSend.printTimesInstructionSend(printQuantity, outputStream, inputStream, callback);
        if (result == 0) {
            return;
        }
        if (result != -1) {
            throw new JCPrinter.PrinterException(result);
        }
        throw new JCPrinter.PrinterException(5632);
    }


    /**
     * Pixel width limit; the byte-array overload checks the cropped width against it, and
     * createPageData passes it to the encoder.
     */
    public abstract int getMaxWidth();

    /**
     * The draw, startPage and endPage hooks below are empty in this class.
     */
    @Override
    public void drawQrCode(Canvas canvas, String qrCodePrintContent, double qrCodePrintStartX, double qrCodePrintStartY, double qrCodePrintSize, int pageDirection) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double textPrintStartX, double textPrintStartY, double textWidth,
                         double textHeight, double textRotationAngle, double textLineSpace, float textFontSize,
                         byte textBold, int textReversal, int textMirror, boolean textAlignment, Typeface font) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double textPrintStartX, double textPrintStartY, double textWidth,
                         double textHeight, double textRotationAngle, double textLineSpace, float textFontSize,
                         byte textBold, int textReversal, int textMirror, boolean textAlignment, String font) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double imagePrintStartX, double imagePrintStartY,
                           double imagePrintWidth, double imagePrintHeight, int pageDirection) {
    }

    @Override
    public void drawCircle(final Canvas canvas, double circlePrintStartX, double circlePrintStartY,
                           double circleInnerRadius, double circleOutRadius, double circlePrintFrameLineWidth,
                           double circleAngle, int pageDirection) {
    }

    @Override
    public void drawCircle(final Canvas canvas, double circlePrintStartX, double circlePrintStartY,
                           double circleInnerRadius, double circleOutRadius, int pageDirection) {
    }

    @Override
    public void drawRectangle(final Canvas canvas, double rectanglePrintStartX, double rectanglePrintStartY,
                              double rectangleWidth, double rectangleHeight, double rectanglePrintFrameLineWidth,
                              double rectanglePrintRotateAngle, double rectangleOffset, int rectangleFillMode,
                              int pageDirection) {
    }

    @Override
    public void drawRectangle(final Canvas canvas, double rectanglePrintStartX, double rectanglePrintStartY,
                              double rectangleWidth, double rectangleHeight, double rectanglePrintFrameLineWidth,
                              int rectangleFillMode, int pageDirection) {
    }

    @Override
    public void drawRoundRect(final Canvas canvas, double roundRectPrintStartX, double roundRectPrintStartY,
                              double roundRectWidth, double roundRectHeight, double roundRectPrintFrameLineWidth,
                              double roundRectCornerRadius, double roundRectPrintRotateAngle, double roundRectOffset,
                              int roundRectFillMode, int pageDirection) {
    }

    @Override
    public void drawRoundRect(final Canvas canvas, double roundRectPrintStartX, double roundRectPrintStartY,
                              double roundRectWidth, double roundRectHeight, double roundRectPrintFrameLineWidth,
                              double roundRectCornerRadius, int roundRectFillMode, int pageDirection) {
    }

    @Override
    public void drawOval(final Canvas canvas, double ovalPrintStartX, double ovalPrintStartY,
                         double ovalPrintWidth, double ovalPrintHeight, double ovalPrintFrameLineWidth,
                         double ovalAngle, double ovalOffset, int ovalFillMode, int pageDirection) {
    }

    @Override
    public void drawOval(final Canvas canvas, double ovalPrintStartX, double ovalPrintStartY,
                         double ovalPrintWidth, double ovalPrintHeight, double ovalPrintFrameLineWidth,
                         int ovalFillMode, int pageDirection) {
    }

    @Override
    public void drawLine(final Canvas canvas, double linePrintStartX, double linePrintStartY,
                         double linePrintEndX, double linePrintEndY, double linePrintEndXXwidth,
                         double LinePrintWidth, double lineRotateAngle, int pageDirection) {
    }

    @Override
    public void drawLine(final Canvas canvas, double linePrintStartX, double linePrintStartY,
                         double linePrintEndX, double linePrintEndY, double LinePrintWidth, int pageDirection) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String barCodePrintContent, int barCodeType, double barCodePrintStartX,
                            double barCodePrintStartY, double barCodePrintWidth, double barCodePrintHeight,
                            double barCodeRotationAngle, double barCodeBarWidth, int barCodeShowText, int pageDirection) {
    }

    /**
     * Dots per mm: mm2Pix multiplies by it, and the byte-array overload divides pixel sizes by it
     * to get mm.
     */
    public abstract float getDpiScale();


    @Override
    public void startPage(Canvas canvas, int pageDirection) {
    }

    @Override
    public void endPage(int pageDirection) {
    }

    /**
     * Returns the crop in pixels, indexed top, left, bottom, right, as the generatePageData
     * overloads read it.
     */
    public abstract int[] calcMarginPixels(int paperType, int rotation, double width, double height);

    @Override
    public Bitmap getPreview(){
        return null;
    }


    /**
     * Searches pattern within data from start up to end, with end clamped to data.length. A match
     * must satisfy i + pattern.length < end, so the byte at end - 1 is never part of it. Example:
     * data of length 4, pattern equal to its last two bytes, start 0 and end 4 give -1.
     */
    public int indexOfBytes(byte[] data, byte[] pattern, int start, int end) {
        if (data == null || pattern == null || data.length == 0 || pattern.length == 0) {
            return -1;
        }

        if (end > data.length) {
            end = data.length;
        }

        // A candidate position needs its first byte to match and room before end. The remaining
        // bytes are then compared, and j reaches pattern.length only if none differed.
        for (int i = start; i < end; i++) {
            if (data[i] == pattern[0] && (i + pattern.length) < end) {
                int j = 1;
                for (; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        break;
                    }
                }
                if (j == pattern.length) {
                    return i;
                }
            }
        }

        return -1;
    }


}
