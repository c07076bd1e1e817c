/*
 * Runs one label print job on a shared singleton task. startJob turns page and margin sizes into
 * pixels with mm2Pix, each draw method converts its own arguments the same way before handing them
 * to CommonDraw, and endPage keeps the finished page in previewBitmap. printPage sends that page
 * to the printer in a fixed order and then polls the input stream for page-count replies,
 * advancing pagePrintTask and reporting progress. pause and cancelJob share lock and the
 * printState codes with printPage; the 10 ms lock waits inside the reading loops release lock so
 * those calls can get in. progressMarker holds the last count read and resumeMarker the count at
 * pause, and together they bound how many replies pause drains.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 标签机的打印任务类
 */
public class LabelPrintTask extends BasePrinter {

    /**
     * Created lazily by getInstance; volatile so the unlocked null check in getInstance never sees
     * a half-built object.
     */
    public static volatile LabelPrintTask instance;
    /**
     * Set only by endPage, so getPreview needs a page to have been ended first.
     */
    public Bitmap previewBitmap;
    /**
     * Pixel page size from startJob, passed to CommonDraw in startPage, endPage and drawBarCode;
     * both stay 0 until startJob runs.
     */
    public int pageWidth = 0;
    public int pageHeight = 0;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int pageType;

    /**
     * After endPage this holds exactly one bitmap, the latest page, because endPage clears the
     * list before adding.
     */
    public List<Bitmap> pageBitmaps = new ArrayList<>();
    /**
     * Monitor held by printPage, the progress readers, pause and cancelJob while they talk to the
     * printer; the short wait(10) calls release it so another of them can run between reads.
     */
    public final Object lock = new Object();

    /**
     * The outer check skips the class lock once the task exists; the inner one stops two threads
     * that both saw null from each creating a task.
     */
    public static LabelPrintTask getInstance() {
        if (instance == null) {
            synchronized (LabelPrintTask.class) {
                if (instance == null) {
                    instance = new LabelPrintTask();
                }
            }
        }
        return instance;
    }


    /**
     * version is parsed as a decimal number: "3.1" sends the clear instruction and returns its
     * result, while "2.9" returns 0 without any I/O. A string that is not a number makes
     * Double.parseDouble throw NumberFormatException.
     */
    public int allowPrintClearIfNeeded(String version, OutputStream os, InputStream is,
                                       PrintCallback callback) {
        if (Double.parseDouble(version) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(os, is, callback);
        }
        return 0;
    }

    @Override
    public void startJob(double width, double height, int pageType, double marginLeft,
                         double marginRight, double marginTop, double marginBottom) {
        // Clears the flag that cancelJob sets to true.
        DataSend.sCancelJob = false;
        this.pageType = pageType;
        // Sizes are kept as whole pixels via mm2Pix, matching the pixel values the draw methods
        // pass to CommonDraw.
        this.marginLeft = mm2Pix(marginLeft);
        this.marginTop = mm2Pix(marginTop);
        this.marginRight = mm2Pix(marginRight);
        this.marginBottom = mm2Pix(marginBottom);
        this.pageWidth = mm2Pix(width);
        this.pageHeight = mm2Pix(height);
        // Zeroing both markers stops counts left from an earlier job from making
        // waitPrintQuantityResponse return -1 at once.
        progressMarker = 0;
        resumeMarker = 0;
    }


    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    @Override
    public void commitJob(boolean isTwiceSize, int quantity, int fontType, String pageRanges,
                          OutputStream os, InputStream is, PrintCallback callback) {

    }

    /**
     * 结束打印任务
     *
     * @param os    命令输出流
     * @param is    响应读取流
     * @param callback 打印回调
     * @return 结束结果
     */
    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {
        pageIndex = 1;
        return super.endJob(os, is, callback);
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageIndex);
    }

    @Override
    public void endPage(int pageIndex) {
        previewBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageIndex);
        pageBitmaps.clear();
        pageBitmaps.add(previewBitmap);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY,
                         double lineWidth, double dash, double gap, int color) {
        // Every coordinate, length, dash and gap goes through mm2Pix before drawing, while colours
        // pass unchanged; the other shape methods follow the same pattern.
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY),
                mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), color);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY,
                         double lineWidth, int color) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY),
                mm2Pix(lineWidth), color);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height,
                              double lineWidth, double dash, double gap, int lineColor, int fillColor) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height),
                mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height,
                              double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height),
                mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height,
                              double radiusX, double lineWidth, double dash, double gap,
                              int lineColor, int fillColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height),
                mm2Pix(radiusX), mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height,
                              double radiusX, double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height),
                mm2Pix(radiusX), mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawOval(Canvas canvas, double startX, double startY, double endX, double endY,
                         double lineWidth, double dash, double gap, int lineColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY),
                mm2Pix(lineWidth), mm2Pix(dash), mm2Pix(gap), lineColor, fillColor);
    }

    @Override
    public void drawOval(Canvas canvas, double startX, double startY, double endX, double endY,
                         double lineWidth, int lineColor, int fillColor) {
        CommonDraw.drawOval(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY),
                mm2Pix(lineWidth), lineColor, fillColor);
    }

    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double r, double lineWidth,
                           double dash, double gap, int color) {
        CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(r), mm2Pix(lineWidth),
                mm2Pix(dash), mm2Pix(gap), color);
    }

    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double r, double lineWidth,
                           int color) {
        CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(r), mm2Pix(lineWidth),
                color);
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double targetWidth,
                           double targetHeight, int rotate) {
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(targetWidth),
                mm2Pix(targetHeight), rotate);
    }

    @Override
    public void drawBarCode(Canvas canvas, String content, int type, double x, double y,
                            double barcodeWidth, double barcodeHeight, double barWidth, double barHeight,
                            int barcodeLevel, int rotate) {
        // Unlike the other shapes, the barcode also receives the pixel page size from startJob.
        CommonDraw.drawBarCode(canvas, content, type, mm2Pix(x), mm2Pix(y), mm2Pix(barcodeWidth),
                mm2Pix(barcodeHeight), mm2Pix(barWidth), mm2Pix(barHeight), barcodeLevel, rotate, pageWidth,
                pageHeight);
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double size, int rotate) {
        CommonDraw.drawQrCode(canvas, content, mm2Pix(x), mm2Pix(y), mm2Pix(size), rotate);
    }


    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double maxWidth,
                         double maxHeight, double fontWidth, double lineSpacing, float fontSize,
                         byte alignment, int fontHeightRatio, int rotate, boolean bold, String fontPath) {

        // Font size, alignment, height ratio, rotation and bold pass through unconverted; only
        // positions, extents, font width and line spacing go through mm2Pix.
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(maxWidth), mm2Pix(maxHeight),
                mm2Pix(fontWidth), mm2Pix(lineSpacing), fontSize, alignment, fontHeightRatio, rotate,
                bold, fontPath);
    }


    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double maxWidth,
                         double maxHeight, double fontWidth, double lineSpacing, float fontSize,
                         byte alignment, int fontHeightRatio, int rotate, boolean bold, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(maxWidth), mm2Pix(maxHeight),
                mm2Pix(fontWidth), mm2Pix(lineSpacing), fontSize, alignment, fontHeightRatio, rotate,
                bold, typeface);
    }

    /**
     * Passed as the width limit to both BitmapFileUtils.getTrimming in calcMarginPixels and
     * BitmapFileUtils.renderPage in buildPreviewBytes.
     */
    @Override
    public int getMaxWidth() {
        // 标签机
        return 0x60;
    }

    @Override
    public float getDpiScale() {
        return 8;
    }

    /**
     * 计算出图片两侧的裁切像素
     *
     * @return 裁切像素数组
     */
    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        // The int casts truncate the size, so 2.9 becomes 2. The same trimming value fills
        // positions 1 and 3 of the result, so both sides are cut equally.
        int trimming = BitmapFileUtils.getTrimming(rotation,
                (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                this.getMaxWidth());
        // A trimming of 12 gives {0, 12, 0, 12}; zero or a negative value gives all zeros, so
        // nothing is cut.
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        }
        return new int[]{0, 0, 0, 0};
    }

    @Override
    public void printPage() {
        PrintLogger.debug("y3", "printPage", "begin");
        try {
            PrintStateManager.getInstance().setIdle(false);
            // DataProcess ignores error byte 0x0A for the whole job; cancelJob resets this with an
            // empty array.
            DataProcess.setIgnoredErrors(new byte[]{(byte) 0x0A});
            // 打印状态：0 未开始，1 打印中，2 暂停，3 取消，4 异常
            if (printState.get() == 0) {
                // The job start is sent only in state 0, so a call in any other state goes
                // straight to the page.
                sendStartJob();
            }
            // State 1 is checked after the possible job start, so a paused, cancelled or failed
            // job sends no page.
            if (printState.get() == 1) {
                synchronized (lock) {
                    // The order is fixed: status check, page start, height, copy count, page data,
                    // page end, then the progress replies; a PrinterException from any step skips
                    // the rest and leaves state 4.
                    checkPageStatus();
                    sendPageStart();
                    sendPageHeight(currentPage);
                    sendPrintTimes(pagePrintTask.quantity);
                    sendPageData(currentPage);
                    sendEndPage();
                    waitProgressResponse();
                    // If pause or cancel changed the state while replies were read, a 10 ms wait
                    // gives up lock briefly so that call can proceed.
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            lock.wait(10);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            this.handleException(e);
        } finally {
            synchronized (lock) {
                // Runs after success and failure alike, waking every thread waiting on lock.
                lock.notifyAll();
            }
            PrintLogger.debug("y3", "printPage", "end");
        }
    }

    @Override
    public void sendPageStart() {
        // A non-zero result marks the job failed and throws 5637; 0x10 is passed to the
        // instruction as given.
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        } else {
            PrintLogger.info("D11PrintTask", "sendPageStart", "页开始成功");
        }

    }

    public boolean sendCancelPrint() {
        return DataSend.cancelPrintInstructionSend(outputStream, inputStream) == 0;
    }

    public void checkPageStatus() {
        // jobKey serves as the version string, so it must parse as a number, and below 3.0 nothing
        // is sent and 0 comes back. A result of -3 is thrown with its own code, -1 becomes 5632,
        // and any other value lets the page go ahead.
        int checkPageStatusResult = allowPrintClearIfNeeded(jobKey, outputStream, inputStream, callback);
        if (checkPageStatusResult == -3) {
            throw new JCPrinter.PrinterException(checkPageStatusResult);
        } else if (checkPageStatusResult == -1) {
            throw new JCPrinter.PrinterException(5632);

        }
    }


    /**
     * 读取剩余的进度条响应，直到读不到新的页码为止
     */
    public final void waitLastProgressResponse() {
        PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "begin");
        // cancelJob clears the field outside the lock, so the task is read once.
        final ProgressTracker pagePrintTask = this.pagePrintTask;
        // Each positive count advances the tracker once and reports progress; the first zero or -1
        // ends the loop. waitPrintQuantity returns -1 as soon as progressMarker has moved past
        // resumeMarker, which limits how many replies are drained after a pause.
        while (pagePrintTask != null && !pagePrintTask.isFinished()) {
            synchronized (lock) {
                int printQuantity = waitPrintQuantity(inputStream);
                if (printQuantity > 0) {
                    pagePrintTask.advance();
                    PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "onProgress:" + pagePrintTask.getQuantityIndex());
                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                    try {
                        // An interrupt is not swallowed: the flag is restored and draining
                        // continues.
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); // 重置中断状态
                    }
                } else {
                    break;
                }
            }
        }
        PrintLogger.debug("D11PrintTask", "waitLastProgressResponse", "end");
    }

    /**
     * 等待线程中的进度条响应
     * 用于想要监听打印进度是否有状态时候使用
     */
    public final void waitProgressResponse() {
        //判断是否走完进度
        PrintLogger.debug("y3", "waitProgressResponse", "begin");
        // cancelJob clears the field outside the lock, so the task is read once.
        final ProgressTracker pagePrintTask = this.pagePrintTask;
        // The loop ends at its next check once the tracker is finished or the state leaves 1,
        // which is how pause and cancelJob stop it.
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                int printQuantity = readQuantityResponse(inputStream);
                if (printQuantity > 0) {
                    // pause copies this value into resumeMarker.
                    progressMarker = printQuantity;
                    pagePrintTask.advance();
                    PrintLogger.debug("y3", "waitProgressResponse", "onProgress:" + pagePrintTask.getQuantityIndex());
                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                }
                try {
                    // The wait runs after every read, including one with no count, and releases
                    // lock so pause or cancelJob can take it.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // 重置中断状态
                }
            }
        }

        PrintLogger.debug("y3", "waitProgressResponse", "end");
    }

    /**
     * 等待输入流中有数据可读，超时抛出异常
     */
    public final void waitForData(InputStream inputStream, int retryCount, int available) throws IOException {
        // Polls available() every 10 ms until bytes arrive or the state becomes 4; callers pass 0
        // for both counters. After 1000 polls, at least 10 seconds of sleeping, it throws 5644,
        // which escapes because only InterruptedException is caught; an interrupt is ignored and
        // polling goes on.
        while (available == 0 && printState.get() != 4) {
            available = inputStream.available();
            retryCount++;
            try {
                if (retryCount > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    public int readQuantityResponse(InputStream inputStream) {
        int printQuantity = 0;
        try {
            waitForData(inputStream, 0, 0);
            // The buffer is sized to what is available now; if waitForData returned because the
            // state became 4, this can be empty, which parses to -1.
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            byte[] abnormalResponse;
            //检查响应中是否包含异常状态
            for (int i = 1; i <= 8; i++) {
                abnormalResponse = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(response, abnormalResponse)) {
                    PrintConstants.hasAbnormalResponse = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 0x8);
                }
            }
            // With no abnormal marker the reply is parsed as a page count, -1 when it holds no
            // page-number reply.
            printQuantity = parsePrintQuantity(response);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
        return printQuantity;
    }



    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.debug("y3", "pause", "begin");
        // From the failed state the job is only switched to paused and reported, with nothing sent
        // to the printer.
        if (printState.get() == 4) {
            printState.set(2);
            PrintStateManager.getInstance().setIdle(true);
            this.callback.onPause(true);
        } else {
            // Snapshots the last count, even when the job is already paused. Example: with the
            // marker at 3, the printer then reports 4, the tracker advances once, and the next
            // read sees 4 > 3 and returns -1, ending the drain.
            resumeMarker = progressMarker;
            if (printState.get() == 2) {
                return;
            }
            // The state is set before taking lock so a running waitProgressResponse leaves its
            // loop and printPage lets go of lock.
            printState.set(2);
            synchronized (lock) {
                try {
                    // 先读完剩余的进度条响应，再发送取消打印
                    waitLastProgressResponse();
                    DataSend.cancelPrintInstructionSendAndExceptionProcessing(outputStream, inputStream);
                } catch (JCPrinter.PrinterException e) {
                    PrintLogger.info("D11PrintTask", "pause", "cancel jcex:" + e.errorCode);
                    // Only error 1280 reaches handleException; any other failure while draining or
                    // cancelling is logged, and the pause still goes on.
                    if (e.errorCode == 1280) {
                        this.handleException(e);
                    }
                } catch (Exception e) {
                    PrintLogger.info("D11PrintTask", "pause", "cancel 异常");
                }
                // Set again because a reply read while draining can switch the state to 4.
                printState.set(2);
                try {
                    // End-job failures are only logged, so they do not stop onPause(true) or the
                    // idle flag.
                    sendEndJob();
                } catch (Exception e) {
                    PrintLogger.info("D11PrintTask", "pause", "sendEndJob 异常");
                }
                callback.onPause(true);
                PrintStateManager.getInstance().setIdle(true);
            }
        }
        PrintLogger.debug("y3", "pause", "end");
    }

    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream, PrintCallback callback) {
        PrintLogger.debug("y3", "cancelJob", "begin");
        try {
            synchronized (lock) {
                // The state and the shared sCancelJob flag change before any instruction is sent,
                // so printPage and waitProgressResponse see state 3 at their next check.
                printState.set(3);
                DataSend.sCancelJob = true;
                boolean cancelResponse;
                try {
                    // Any exception from the cancel and end exchange, an interrupted sleep
                    // included, is rethrown as 5632.
                    cancelResponse = waitEndPrintPage(outputStream, inputStream);

                } catch (Exception e) {
                    PrintLogger.debug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                }
                progressMarker = resumeMarker = 0;
                return cancelResponse;
            }
        } finally {
            // The finally block runs on both return and exception: it clears the ignored error
            // bytes set by printPage, drops the tracker, marks the printer idle and zeroes both
            // markers.
            DataProcess.setIgnoredErrors(new byte[0]);
            this.pagePrintTask = null;
            PrintStateManager.getInstance().setIdle(true);
            progressMarker = resumeMarker = 0;
            PrintLogger.debug("y3", "cancelJob", "end");
        }
    }

    @Override
    public int indexOfBytes(byte[] bytes, byte[] destBytes, int offset, int count) {
        // Returns -1 for null or empty input; otherwise the lowest start index it accepts for
        // destBytes, scanning from offset up to count, which is clamped to bytes.length.
        if (bytes == null || destBytes == null) {
            return -1;
        }
        if (bytes.length == 0 || destBytes.length == 0) {
            return -1;
        }
        count = count > bytes.length ? bytes.length : count;
        for (int i = offset; i < count; i++) {
            if (bytes[i] == destBytes[0]) {
                if (i + destBytes.length >= count)
                    continue;
                int j = 1;
                for (; j < destBytes.length; j++) {
                    if (bytes[i + j] != destBytes[j]) {
                        break;
                    }
                }
                if (j == destBytes.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean waitEndPrintPage(OutputStream outputStream, InputStream inputStream) throws InterruptedException {
        PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "begin");
        byte[] bytes;
        // 发送取消打印命令，最多尝试两次，同时处理读到的进度条响应
        int i;
        // Up to two cancel instructions are sent; a page-number reply found in the same bytes
        // advances the tracker and reports progress before the cancel reply is checked.
        for (i = 0; i < 2; i++) {
            bytes = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (bytes != null) {

                int j = indexOfBytes(bytes, PrintConstants.PAGE_NUMBER_RESPONSE, 0, bytes.length);
                // The match is confirmed by its first three bytes before a page is counted.
                if (j != -1 && bytes[j] == 85 && bytes[j + 1] == 85 && bytes[j + 2] == -32) {
                    pagePrintTask.advance();
                    PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getQuantityIndex());
                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                }
                j = indexOfBytes(bytes, PrintConstants.CANCEL_RESPONSE, 0, bytes.length);
                try {
                    // A cancel reply with 1 at offset 4 ends the attempts; the try turns an index
                    // past the end of the reply into no match.
                    if (j != -1 && bytes[j] == 85 && bytes[j + 1] == 85 && bytes[j + 2] == -48 && bytes[j + 4] == 1) {
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }
        // Two failed cancel attempts are only logged; the end instruction is still sent.
        if (i >= 2) {
            PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        // 发送结束打印命令，一直尝试读直到读到结束响应为止
        i = 0;
        // Up to 100 end instructions, each after a 100 ms sleep, so at least 10 seconds before
        // giving up; page-number replies seen meanwhile still advance the tracker.
        while (i < 100) {
            Thread.sleep(100);
            bytes = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (bytes != null) {
                int j = indexOfBytes(bytes, PrintConstants.PAGE_NUMBER_RESPONSE, 0, bytes.length);
                if (j != -1 && bytes[j] == 85 && bytes[j + 1] == 85 && bytes[j + 2] == -32) {
                    pagePrintTask.advance();
                    PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getQuantityIndex());
                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                }
                j = indexOfBytes(bytes, PrintConstants.END_RESPONSE, 0, bytes.length);
                // The only true return: an end reply with 1 at offset 4.
                if (j != -1 && bytes[j] == 85 && bytes[j + 1] == 85 && bytes[j + 2] == -12 && bytes[j + 4] == 1) {
                    PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "end");
                    return true;
                }
            }
            i++;

        }
        PrintLogger.debug("D11PrintTask", "endPrintWaitPage", "end");
        // On timeout onError(5632) is raised unless the job has already failed, and cancelJob gets
        // false.
        if (printState.get() != 4)
            this.callback.onError(5632, printState.get());
        return false;
    }

    /**
     * 等待打印机返回打印数量
     *
     * @return -1 pageno >0 int
     */
    public int waitPrintQuantity(InputStream inputStream) {
        try {
            return waitPrintQuantityResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final int waitPrintQuantityResponse(InputStream inputStream, int retryCount, int received) throws IOException {
        PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "begin");
        // received is only ever set to 0 here, so the loop ends by a return, an exception or the
        // state becoming 4.
        while (received == 0 && printState.get() != 4) {
            PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "currentPage:" + progressMarker + "  pausePage:" + resumeMarker);
            // Returns -1 at once when a count above the pause snapshot has already been read, for
            // example progressMarker 4 against resumeMarker 3.
            if (progressMarker > 0 && progressMarker > resumeMarker) {
                return -1;
            }
            inputStream.available();
            retryCount++;
            try {
                // Allows 100 tries of 100 ms, at least 10 seconds, before error 5644; a negative
                // parse means no page-number reply yet, so the loop tries again.
                if (retryCount > 100) throw new JCPrinter.PrinterException(5644);
                Thread.sleep(100);
                int printQuantity = readPrintQuantity(inputStream);
                if (printQuantity < 0) {
                    received = 0;
                    continue;
                }
                // A zero or positive count is stored and returned; a zero makes
                // waitLastProgressResponse stop, since it advances only on positive counts.
                progressMarker = printQuantity;
                PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "end");
                return printQuantity;
            } catch (InterruptedException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLogger.debug("D11PrintTask", "waitPrintQuantityResponse", "end");
        return -1;
    }

    public final int readPrintQuantity(InputStream inputStream) {
        try {
            // Reads only what is available right now, without waiting; an empty read parses to -1,
            // which the caller retries. Abnormal markers are handled as in readQuantityResponse.
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            byte[] abnormalResponse;

            for (int i = 1; i <= 8; i++) {
                abnormalResponse = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(response, abnormalResponse)) {
                    PrintConstants.hasAbnormalResponse = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 0x8);
                }
            }
            return parsePrintQuantity(response);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }


    /**
     * 解析页码响应
     *
     * @param response 响应数据
     * @return 页码，解析失败返回 -1
     */
    public int parsePrintQuantity(byte[] response) {
        PrintLogger.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(response));
        int printQuantity = -1;
        int i = 0;
        i = indexOfBytes(response, PrintConstants.PAGE_NUMBER_RESPONSE, i, response.length);
        // Both count bytes, at offsets 4 and 5 from the match, must lie inside the reply, or the
        // result stays -1.
        if (i != -1 && i + 4 + 1 < response.length) {
            // 解析返回页码
            int high, low;
            high = ByteUtil.byte2int(response[i + 4]);
            low = ByteUtil.byte2int(response[i + 5]);
            // Big-endian 16-bit count: if byte2int gives 1 for the high byte and 44 for the low,
            // the count is 44 + 1 * 256 = 300.
            printQuantity = low + high * 256;
        }
        PrintLogger.info("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + printQuantity);
        return printQuantity;

    }

    @Override
    public Bitmap getPreview() {
        // Uses the pixel margins and pageType stored by startJob, with addSpool true.
        byte[] readyBytes = buildPreviewBytes(pageType, marginLeft, marginRight, marginTop,
                marginBottom, previewBitmap, true);
        // The rendered bytes are read as Base64 text, made into a String with the platform default
        // charset, then decoded to a Bitmap.
        Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(new String(readyBytes));
        return bitmap;
    }

    public final byte[] buildPreviewBytes(int printMode, int marginLeft, int marginRight,
                                          int marginTop, int marginBottom, Bitmap bitmap, boolean addSpool) {
        return BitmapFileUtils.renderPage(printMode, marginLeft, marginRight, marginTop, marginBottom, bitmap, addSpool, getMaxWidth());
    }
}
