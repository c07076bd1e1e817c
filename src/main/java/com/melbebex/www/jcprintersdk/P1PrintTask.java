/*
 * Prepares and prints label pages for one printer model: it crops blank rows off each page bitmap,
 * encodes the rest into frames and sends a fixed command sequence over the inherited input and
 * output streams. printPage queues three steps on the shared commandQueue: job start with page
 * number, then page header, data and end, then a progress wait. It drains that queue on the
 * calling thread, and because waitProgress re-queues itself, the loop runs until the page's copies
 * are reported done, a step throws, or the queue is cleared. pause and cancelJob either act at
 * once when the queue is empty or append their own task for that loop to run. printState is read
 * and written throughout: most failures set it to 4, pause sets 2, cancel sets 3 and then 0, and a
 * successful page-number send sets 1. Sizes convert at 11.81 pixels per millimetre with a
 * 664-pixel maximum width.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P1PrintTask extends PrintJob {

    /**
     * Marked volatile so the unlocked first check in getInstance cannot see a reference to an
     * object whose construction other threads have not yet observed.
     */
    public static volatile P1PrintTask instance = null;

    /**
     * Pixel rows of actual content once the blank leading and trailing rows are removed. It is
     * sent as the page height, and converted to millimetres it is reported as ribbon used per
     * copy.
     */
    public int printDataHeight;

    /**
     * Blank rows above the first inked row, sent as the top offset so the cropped data still
     * prints where it was drawn.
     */
    public int marginTop;

    public int marginBottom;

    /**
     * pageWidth and pageHeight are set in pixels by startJob and passed to CommonDraw by startPage
     * and endPage.
     */
    public int pageWidth = 0;

    public int pageHeight = 0;

    public Bitmap pageBitmap;

    /**
     * Holds at most the latest page, since endPage clears the list before adding to it.
     */
    public final List<Bitmap> pageBitmaps = new ArrayList<>();

    /**
     * Copies for the whole job: startJob resets it to 1, and printPage aborts with an error when
     * it is zero or less.
     */
    public int totalQuantity;

    /**
     * Counts progress responses that carried a count, and is sent as the current number in the
     * page-number command.
     */
    public int progressCount;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing callers from each creating one.
     */
    public static P1PrintTask getInstance() {
        if (null == instance) {
            synchronized (P1PrintTask.class) {
                if (null == instance) {
                    instance = new P1PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void saveFinishedCount() {

    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds any fractional pixel up, with a tolerance that absorbs floating-point noise: 2 mm
        // gives 23.62 and so 24, and 10 mm gives 118.1 and so 119. A product that is whole apart
        // from rounding error, such as 100 mm giving 1181.0, stays 1181.
        double dvalue = mm * 11.81;
        return (int) (dvalue - Math.floor(dvalue) >= 0.0000000001 ? (int) dvalue + 1 : dvalue);
    }

    public double pixToMm(double pix) {
        // Rounds up to two decimals, so 60 px gives 5.0804 and then 5.09 mm. A result can
        // overstate the length slightly but never understate it.
        return new BigDecimal(pix / 11.81).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * 发送打印份数
     */
    public void sendPrintPageNumber(int currentCount, int totalCount) {
        // Once a send succeeds the state is 1, so this and sendStartJob become no-ops for later
        // pages as long as the state stays 1.
        if (printState.get() == 1) {
            return;
        }
        //打印份数指令发送
        int resultCode = DataSend.printPageNumberInstructionSend(currentCount, totalCount, outputStream, inputStream, callback);

        if (resultCode != 0) {
            printState.set(4);
            //抛出异常则结束打印流程
            throw new JCPrinter.PrinterException(resultCode);
        }

        // Setting 1 here is also what lets waitProgress(true) go on to read progress, since it
        // returns early for any other state.
        printState.set(1);
    }

    /**
     * 打印次数发送
     *
     * @param count 打印次数
     */
    public void sendPrintTimes(int count) {
        // Unlike the page number, this is sent for every page, with the quantity of the current
        // page task.
        int resultCode = DataSend.printTimesInstructionSend(count, outputStream, inputStream, callback);
        if (resultCode != 0) {
            printState.set(4);
            //抛出异常则结束打印流程
            throw new JCPrinter.PrinterException(resultCode);
        }
    }

    @Override
    public void printPage() {
        // 设置p1不需要检查打印机状态
        DataProcess.setIgnoredErrors(new byte[]{});

        PrintStateManager.getInstance().setIdle(false);
        //判断前面是否有空白区域，有的话删除空白区域
        PrintData currentPage = this.currentPage;
        byte[] pageData = currentPage.data;
        // For example, a 400-row page with 30 blank rows on top and 50 at the bottom gives
        // marginTop 30, marginBottom 50 and printDataHeight 320.
        marginTop = BitmapFrameEncoder.countBlankLeadingRows(pageData, currentPage.width);
        int blankTrailingRows = BitmapFrameEncoder.countBlankTrailingRows(pageData, this.currentPage.width);
        // marginBottom holds the trailing blank row count; when it equals the page height, every row
        // is blank.
        marginBottom = blankTrailingRows;
        printDataHeight = this.currentPage.height - marginTop - blankTrailingRows;

        PrintData encodeData;
        // For an all-blank page a synthetic empty frame of 60 rows is encoded instead, and
        // printDataHeight becomes 60. That keeps the printDataHeight > 0 check below from
        // rejecting the page.
        if(this.currentPage.height == marginBottom){//处理整页都是空白页
            List<List<List<Byte>>> bitmapList = new ArrayList<>();
            printDataHeight = 60;
            List<List<Byte>> row = new ArrayList<>();
            row.add(BitmapFrameEncoder.buildEmptyFrame(printDataHeight, (byte) 0, (byte) 0));
            bitmapList.add(row);
            encodeData = BitmapFrameEncoder.toEncodedImage(bitmapList);
            encodeData.height = 60;
            encodeData.width = 30;
            marginTop = 30;
        }else {
            PrintLogger.info("a5", "printPage", "重新组装打印数据开始");
            // The full original page bytes and size go to the encoder here. The cropped height
            // reaches the printer separately, through sendMarginTop and sendPageHeight.
            encodeData = createPageData(pageData, this.currentPage.width, this.currentPage.height, true, true);
            PrintLogger.info("a5", "printPage", "重新组装打印数据结束");
        }

        //延时10ms
        try {
            Thread.sleep(10);
        } catch (Exception ignore){}

        try {
            // On the blank-page path marginBottom equals the height, so this check still passes.
            if (marginTop > this.currentPage.height ||
                    marginBottom > this.currentPage.height ||
                    printDataHeight <= 0) {
                // Margins larger than the page, or no content rows, abort before any command is
                // queued, and the catch below turns the exception into state 4 and error handling.
                throw new JCPrinter.PrinterException(6145);
            }
            if (this.totalQuantity <= 0){
                throw new JCPrinter.PrinterException(24737);
            }
            // State 2 is set by pause, so a pause that arrives before this point skips the page
            // without raising an error.
            if (printState.get() == 2) {
                PrintLogger.info("a5", "printPage", "开始任务之前点击了暂停");
                return;
            }
            // The steps are queued rather than called directly so that tasks appended by pause or
            // cancelJob run between them. print_start must come first, because its page-number
            // send sets state 1, which the later progress wait requires.
            commandQueue.add(new QueuedTask("print_start") {
                @Override
                public void run() {
                    PrintLogger.info("a5", "printPage", "print_start Queue :" + printState);
                    sendStartJob();
                    sendPrintPageNumber(progressCount, totalQuantity);
                }
            });
            commandQueue.add(new QueuedTask("print_page") {
                @Override
                public void run() {
                    PrintLogger.info("a5", "printPage", "sendPageStart Queue :" + printState);
                    sendPageStart();
                    sendMarginTop(marginTop);
                    // sendPageHeight sends printDataHeight, not the encoded data's height,
                    // together with the encoded width.
                    sendPageHeight(encodeData);
                    sendPrintTimes(pagePrintTask.quantity);
                    sendPageData(encodeData);
                    sendEndPage();
                }
            });
            commandQueue.add(new QueuedTask("wait_progress") {
                @Override
                public void run() {
                    PrintLogger.info("a5", "printPage", "wait_progress Queue :" + printState);
                    waitProgress(true);
                }
            });
            // A step can throw, a progress wait can add another wait, and sendEndJob can clear the
            // queue to end this loop early.
            while (!commandQueue.isEmpty()) {
                PrintLogger.info("a5", "printPage", "printState :" + printState);
                Runnable command = commandQueue.poll();
                command.run();
            }
        } catch (JCPrinter.PrinterException e) {
            //捕获发送异常，结束打印任务
            printState.set(4);
            // Clearing drops the remaining steps, including any progress wait already re-queued,
            // so nothing else is sent after a failure.
            commandQueue.clear();
            handleException(e);
        }
    }
    /**
     * 等待进度信息
     */
    @Override
    public void waitProgress(boolean checkStatus) {
        PrintLogger.info("a5", "waitProgress", "beginisContinue:" + checkStatus + "   finishedPrintCount:" + finishedCount);
        if (null == pagePrintTask) {
            PrintLogger.info("a5", "waitProgress", "null == pagePrintTask");
            return;
        }
        // 继续打印时不用阻塞检查进度
        if (printState.get() != 1 && checkStatus) {
            return;
        }

        // This blocks until bytes arrive or the wait times out. A timeout while in state 1 throws,
        // and an abnormal code with no count throws as well.
        ProgressResponse progress = readProgressResponse(checkStatus);
        // Bytes with neither a count nor an abnormal code give null: the count is polled again.
        if (progress == null) {
            if (checkStatus) {
                commandQueue.add(new QueuedTask("wait_progress") {
                    @Override
                    public void run() {
                        waitProgress(true);
                    }
                });
            }
            return;
        }
        int printProgress = progress.index;
        if (-1 != printProgress) {
            // Progress greater than the quantity is capped at the quantity. Otherwise the copies
            // finished before are subtracted, so progress 3 with finishedCount 1 passes 2.
            if (printProgress > pagePrintTask.quantity) {
                //最后的打印份数最多只会与设置的打印份数相同
                pagePrintTask.updateRemain(pagePrintTask.quantity);
            } else {
                pagePrintTask.updateRemain(printProgress - finishedCount);
            }
            HashMap<String, Object> response = new HashMap<>(1);
            // For example, with printDataHeight 320 each progress event reports 320 / 11.81 =
            // 27.0957, rounded up to 27.10 mm.
            response.put("carbonUsed", pixToMm(printDataHeight));
            //进度回调
            notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), response);
            notifyRibbonUsed(pixToMm(printDataHeight));
            progressCount += 1;
            // A finished page task records the finished count and queues no further wait, which
            // lets printPage's loop end.
            if (pagePrintTask.isFinished()) {
                updateFinishedCount();
                return;
            }
            // Calls from pause or cancel pass false and read one progress response only, without
            // checking abnormal codes or waiting again.
            if (!checkStatus) {
                return;
            }
            // An abnormal code reported alongside a count only fails the job once the page is not
            // yet finished; the code is shifted left 8, so code 3 becomes 768.
            if (progress.abnormalCode != 0) {
                PrinterConstants.abnormalError = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(progress.abnormalCode << 8);
            } else {
                commandQueue.add(new QueuedTask("wait_progress") {
                    @Override
                    public void run() {
                        waitProgress(true);
                    }
                });
            }
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int printAmount) {
        this.totalQuantity = printAmount;
    }

    @Override
    public boolean sendEndJob() {
        try {
            // The finally block marks the printer idle even if the check throws, and clearing the
            // queue stops printPage's drain loop after the current step.
            int resultCode = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            commandQueue.clear();
            if (0 == resultCode) {
                return true;
            } else if (null != callback) {
                callback.onError(5632, 3);
            }
        } finally {
            PrintStateManager.getInstance().setIdle(true);
        }

        return false;
    }
    /**
     * 等待页数结束响应
     */
    @Override
    public void sendEndPage() {
        // 等待打印结束响应
        int resultCode = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLogger.debug(BasePrinter.class.getCanonicalName(), "sendEndPage", "receive response");
        // A failure here does not set printState itself; printPage's catch sets 4 when the
        // exception reaches it.
        if (resultCode != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }
    @Override
    public void sendStartJob() {
        //只有初始化和等待状态才能使用该接口,打印中不能使用
        if (printState.get() != 1) {
            //打印总任务发送
            int resultCode = DataSend.printStartInstructionSend(outputStream, inputStream);
            // As with sendEndPage, the state becomes 4 only through the caller's catch.
            if (resultCode != 0) {
                //抛出异常则结束打印流程
                throw new JCPrinter.PrinterException(2306);
            }
            LogFileUtils.d("PrintCache", "总开始成功");
        }
    }
    @Override
    public boolean sendCancelPrint() {
        boolean result = false;
        try {
            // Any exception from the send, including a printer exception, is printed and reported
            // as false.
            result = 0 == DataSend.cancelPrintInstructionSend(outputStream, inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public void resume(InputStream in, OutputStream out) {
        super.resume(in, out);
        PrintLogger.info("P1PrintTask", "pause", "finishedPrintCount:" + finishedCount);
    }

    @Override
    public void pause(final InputStream in, final OutputStream out) {
        PrintLogger.info("P1PrintTask", "pause", "finishedPrintCount:" + finishedCount);
        // An empty queue means no printPage step is waiting, so the pause acts right away on the
        // given streams; otherwise it is queued behind the current steps.
        if (commandQueue.isEmpty()) {
            PrintLogger.info("a5", "pause", "isEmpty true");
            // A job that has already failed gets no cancel command: it is ended and reported as
            // paused.
            if (printState.get() == 4) {
                this.sendEndJob();
                PrintStateManager.getInstance().setIdle(true);
                this.saveFinishedCount();
                commandQueue.clear();
                printState.set(2);
                if (null != callback) {
                    PrintLogger.info("a5", "pause", "success");
                    PrintStateManager.getInstance().setIdle(true);
                    callback.onPause(true);
                }
            } else {
                // cancelJob checks for state 2 under the same lock, so a cancel arriving during
                // this block waits until the pause has finished ending the job.
                synchronized (auxLock) {
                    printState.set(2);
                    //发送暂停指令，立即终止当前页
                    try {
                        // Here the streams passed in are used, not the task's fields, while
                        // waitProgress and sendEndJob below use the fields.
                        DataSend.cancelPrintInstructionSend(out, in);
                    } catch (Exception e) {
                        if (e instanceof JCPrinter.PrinterException) {
                            JCPrinter.PrinterException e1 = (JCPrinter.PrinterException) e;
                            if (e1.errorCode == 1280) {
                                this.handleException(e1);
                                return;
                            }
                        }
                    }
                    // With checkStatus false, waitProgress skips its state guard and reads one
                    // progress response, so the copy in progress is still counted after the state
                    // is set to 2.
                    if (printState.get() != 4) {
                        try {
                            this.waitProgress(false);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }

                    this.sendEndJob();
                    PrintStateManager.getInstance().setIdle(true);
                    this.saveFinishedCount();
                    commandQueue.clear();
                    if (null != callback) {
                        PrintLogger.info("a5", "pause", "success");
                        callback.onPause(true);
                    }
                }
            }

        } else {
            PrintLogger.info("a5", "pause", "isEmpty false");
            // The queued pause runs inside printPage's loop after the current step. Its sendEndJob
            // clears the queue, which ends that loop.
            commandQueue.add(new QueuedTask("print_pause") {
                @Override
                public void run() {
                    if (sendCancelPrint()) {
                        if (printState.get() != 4) {
                            //失败状态不查询进度，防止进度一直失败卡死
                            try {
                                waitProgress(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        synchronized (auxLock) {
                            printState.set(2);
                            sendEndJob();
                            PrintStateManager.getInstance().setIdle(true);
                            saveFinishedCount();
                            commandQueue.clear();
                            if (null != callback) {
                                PrintLogger.info("a5", "pause", "success");
                                callback.onPause(true);
                            }
                        }
                    } else {
                        // If the cancel command fails, the state is left unchanged and the queued
                        // print steps continue.
                        callback.onPause(false);
                        PrintLogger.info("a5", "pause", "fail");
                    }
                }
            });
        }
        PrintLogger.info("P1PrintTask", "pause", "finishedPrintCount:" + finishedCount);
    }
    /**
     * 调用此接口发送图片，左右填充最小为2
     *
     * @param orientation   方向参数
     * @param bitmap        图片
     * @param width         宽度
     * @param height        高度
     * @param paddingTop    top 填充
     * @param paddingRight  right 填充
     * @param paddingBottom bottom 填充
     * @param paddingLeft   left 填充
     * @param printAmount   打印份数
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height,
                                   int paddingTop, int paddingRight, int paddingBottom,
                                   int paddingLeft, int printAmount) {
        // Left and right padding are raised to at least 2 before the superclass builds the page;
        // top and bottom pass through unchanged.
        return super.generatePageData(orientation, bitmap, width, height, paddingTop,
                Math.max(paddingRight, 2), paddingBottom, Math.max(paddingLeft, 2), printAmount);
    }

    //调整生成数据
    @Override
    public Object generatePageData(int orientation, byte[] data, int width, int height,
                                   int paddingTop, int paddingRight, int paddingBottom,
                                   int paddingLeft, int printAmount) {
        // Top and bottom are raised to at least 2 mm and then converted to pixels, so 0 gives 24
        // px and 5 gives 59.05, which rounds to 60.
        return super.generatePageData(orientation, data, width, height, mm2Pix(Math.max(paddingTop, 2)),
                paddingRight, mm2Pix(Math.max(paddingBottom, 2)), paddingLeft, printAmount);
    }


    @Override
    public int getMaxWidth() {
        // At 11.81 px/mm, 664 pixels is about 56.2 mm of printable width.
        return 664;
    }

    @Override
    public float getDpiScale() {
        return 11.81f;
    }

    @Override
    public void startJob(double width, double height, int rotateAngle, double marginLeftMm,
                         double marginRightMm, double marginTopMm, double marginBottomMm) {
        // Only the cancel flag, the copy count and the page size are set, and the margin and
        // rotation arguments are not used. For example, 50 × 30 mm gives 591 × 355 px.
        DataSend.sCancelJob = false;
        totalQuantity = 1;
        pageWidth = mm2Pix(width);
        pageHeight = mm2Pix(height);
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageIndex);
    }

    @Override
    public void endPage(int pageIndex) {
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageIndex);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    /**
     * 等待进度信息
     */
    @Override
    public void waitPrintQuantityResponse(int waitCount, int available, boolean isContinue) throws IOException {
        PrintLogger.info("a5", "waitPrintQuantityResponse", "begin");
        // Polls every 40 ms for up to 500 rounds, about 20 seconds. Passing a nonzero available
        // skips the wait entirely, and a timeout outside state 1 just breaks, so the caller reads
        // an empty buffer.
        while (available == 0) {
            available = this.inputStream.available();
            try {
                ++waitCount;
                if (waitCount > 500) {
                    PrintLogger.info("a5", "waitPrintQuantityResponse", "timeout");
                    if (this.printState.get() == 1) {
                        this.printState.set(4);
                        throw new JCPrinter.PrinterException(5644);
                    }else {
                        break;
                    }
                }

                Thread.sleep(40L);
            } catch (InterruptedException e) {
                this.printState.set(4);
                PrintLogger.info("a5", "waitPrintQuantityResponse", "InterruptedException");
                // The interrupt flag is restored so that code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    @Override
    public void sendPageHeight(PrintData printData) {
        int resultCode = DataSend.sendPageSize(this.printDataHeight, printData.width, outputStream,  inputStream, callback);
        if (resultCode != 0) {
            printState.set(4);
            //抛出异常则结束打印流程
            throw new JCPrinter.PrinterException(resultCode);
        }
    }

    @Override
    public void sendPageData(PrintData encodeData) {
        // After each encoded page packet, the printer is asked to acknowledge frame frameNumber,
        // as long as at least one full chunk of the expected rows remains. A final partial chunk
        // is sent without a check.
        int frameNumber = 1;
        int remainOfExpect = printDataHeight;
        for (PrintData.LinePage packet : encodeData.pages) {
            for (PrintData.LineData lineData : packet.lines) {
                sendDataPacket(lineData);
            }

            // The last argument is true only while printState is 0.
            if (remainOfExpect >= BasePrinter.chunkHeight) {
                boolean checked = DataCheck.printCheckData200(outputStream, inputStream, frameNumber++, printState.get() == 0);
                remainOfExpect -= BasePrinter.chunkHeight;
                if (!checked) {
                    printState.set(4);
                    //抛出异常则结束打印流程
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    @Deprecated
    public void commitJob(boolean needReturnBitmap, int padding, int border, String data, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        LogFileUtils.w("P1PrintTask", "call deprecated function:commitJob");
    }

    @Override
    @Deprecated
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback printCallback) {
        try {
            boolean ended = sendEndJob();
            PrintStateManager.getInstance().setIdle(true);
            return ended;
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
        return false;
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        Runnable command;
        PrintLogger.info("x2", "cancelJob", "begin---printState:" + printState);
        // There are three cases: a paused job just resets state, a failed job is only ended, and a
        // running job gets a queued cancel command.
        try {
            synchronized (auxLock) {
                // Pause has already ended the job, so no command is sent and the state returns to
                // 0.
                if (printState.get() == 2) {
                    //暂停状态
                    printState.set(0);
                    return true;
                }
            }

            if (printState.get() == 4) {
                boolean result = endJob(out, in, callback);
                printState.set(0);
                PrintStateManager.getInstance().setIdle(true);
                return result;
            }

            printState.set(3);
            // This static flag is read by DataSend during sends and is reset by startJob.
            DataSend.sCancelJob = true;
            final AtomicBoolean result = new AtomicBoolean();
            final CountDownLatch latch = new CountDownLatch(1);
            commandQueue.add(new QueuedTask("cancel_job") {
                @Override
                public void run() {
                    // After a successful cancel, the state is set to 1 so that the progress read
                    // below can finish the current page before the job is ended and reset.
                    if (sendCancelPrint()) {
                        printState.set(1);
                        // 立即终止时需要等待一页打印完成
                        if ((pagePrintTask != null) && !pagePrintTask.isFinished()) {
                            try {
                                waitProgress(false);
                            } catch (JCPrinter.PrinterException ignore) {
                            }
                        }

                        endJob(out, in, callback);
                        PrintStateManager.getInstance().setIdle(true);
                        resetPrintJob();
                        pagePrintTask = null;
                        commandQueue.clear();
                        printState.set(0);
                        result.set(true);
                    } else {
                        result.set(false);
                    }
                    latch.countDown();
                }
            });

            // If the cancel task is the only queued item it runs here on the caller's thread.
            // Otherwise the caller waits up to 5 seconds for printPage's loop to reach it, and a
            // timeout returns false because result is still unset.
            if (commandQueue.size() == 1) {
                command = commandQueue.poll();
                command.run();
            } else {
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLogger.info("x2", "cancelJob", "end");
            return result.get();
        } finally {
            PrintStateManager.getInstance().setIdle(true);
        }

    }
    public void sendMarginTop(int marginTop) {
        int resultCode = DataSend.printMarginTopInstructionSend(marginTop, outputStream, inputStream, callback);
        if (resultCode != 0) {
            printState.set(4);
            //抛出异常则结束打印流程
            throw new JCPrinter.PrinterException(resultCode);
        }
    }
    /**
     * 校验并补全打印边距，上下边距最小为2
     */
    public void applyMargin(int orientation, JSONObject printerImageProcessingInfo, double imgWidth, double imgHeight) throws JSONException {
        // Margins are in millimetres: indices 0 and 2 are checked against the height, and 1 and 3
        // against the width.
        if (printerImageProcessingInfo.has("margin")) {
            //如果有margin,需要校验
            JSONArray margin = printerImageProcessingInfo.getJSONArray("margin");
            if (margin.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < margin.length(); i++) {
                if (margin.getDouble(i) < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }

            //防越界处理
            int trimming = BitmapFileUtils.getTrimming(orientation, mm2Pix(imgWidth), mm2Pix(imgHeight), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());

            // The trimming above is computed from the unswapped size, and only the margin checks
            // below use the swapped one.
            if (orientation == 90 || orientation == 270) {
                //旋转90度或者270度时宽高对调
                double tempPaperWidth = imgWidth;
                imgWidth = imgHeight;
                imgHeight = tempPaperWidth;
            }

            // For example, a 30 mm height with vertical margins 15 and 15 is rejected, because 30
            // <= 30 leaves no printable rows.
            if (imgHeight <= margin.getDouble(0) + margin.getDouble(2)
                    || imgWidth <= margin.getDouble(1) + margin.getDouble(3)) {
                // If the content is completely within the margin, the print cannot proceed
                // 如果内容完全在边距内，打印无法进行
                throw new JCPrinter.PrinterException(5376);
            }

            // Either way only indices 0 and 2 are raised, so [1, 0, 3, 0] becomes [2, 0, 3, 0] and
            // the horizontal margins are kept.
            if (trimming > 0) {
                //有切割线的场景，上下留白不能小于2
                margin.put(0, Math.max(margin.getDouble(0), 2))
                        .put(1, margin.getDouble(1))
                        .put(2, Math.max(margin.getDouble(2), 2))
                        .put(3, margin.getDouble(3));
            } else {
                //没有切割线的场景，上下边距不能小于2
                int minMarginValue = 2;
                for (int i = 0; i < margin.length(); i++) {
                    double margVal = margin.getDouble(i);
                    if (margVal < minMarginValue) {
                        //如果上下边距小于2，设置为2
                        if (i % 2 == 0) {
                            margVal = minMarginValue;
                        }
                    }
                    margin.put(i, margVal);
                }
            }
        } else {
            JSONArray margin = new JSONArray();
            // The default is 2, 0, 2, 0 in millimetres, like the margins supplied.
            int mm = 2;
            margin.put(mm)
                    .put(0)
                    .put(mm)
                    .put(0);
            printerImageProcessingInfo.put("margin", margin);
        }
    }
    /**
     * 调用此接口发送图片
     *
     * @param id            jobId
     * @param printerConfig 打印机配置
     * @param sliceIndex    切片顺序，从0按顺序递增
     */
    @Override
    public Object generatePageData(String id, String printerConfig,
                                   int sliceIndex) {
        // The config is parsed, its margin normalised by applyMargin, and then written back to a
        // string for the superclass. Any failure, including an invalid margin, sets state 3,
        // reports an error and returns null.
        try {
            JSONObject printerConfigJSONObject = new JSONObject(printerConfig);
            //如果打印图像处理信息不存在则报错
            JSONObject printerImageProcessingInfo = printerConfigJSONObject.getJSONObject("printerImageProcessingInfo");
            //将总打印份数缓存到本地
            printQuantity = printerImageProcessingInfo.getInt("printQuantity");
            // Width and height are required, and a missing one throws into the catch below; only
            // orientation has a default.
            double imgWidth = printerImageProcessingInfo.getDouble("width");
            double imgHeight = printerImageProcessingInfo.getDouble("height");
            int orientation;
            if (printerImageProcessingInfo.has("orientation")) {
                orientation = printerImageProcessingInfo.getInt("orientation");
            } else {
                //默认旋转角度0度
                orientation = 0;
            }
            applyMargin(orientation, printerImageProcessingInfo, imgWidth, imgHeight);

            printerConfigJSONObject.put("printerImageProcessingInfo", printerImageProcessingInfo);
            printerConfig = printerConfigJSONObject.toString();
        } catch (Exception e) {
            printState.set(3);
            callback.onError(6656);
            return null;
        }

        return super.generatePageData(id, printerConfig, sliceIndex);
    }

    public final ProgressResponse parsePrintQuantity(byte[] resp) {
        PrintLogger.debug("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(resp));

        int count = -1;
        int index;
        // The count is the two bytes at offsets 4 and 5 from the header, high byte first, so 0x01
        // 0x02 gives 258. It stays -1 if the header is missing or the bytes are cut off.
        if (-1 != (index = indexOfBytes(resp, PrinterConstants.printQuantityHeader, 0, resp.length))) {
            int nextIndex = index + 4;
            if (nextIndex + 1 < resp.length) {
                count = ByteUtil.byte2int(resp[nextIndex + 1])
                        + (256 * ByteUtil.byte2int(resp[nextIndex]));
            }
        }

        PrintLogger.debug("P1PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + count);

        // The abnormal code is left at its default here, and readProgressResponse fills it in
        // afterwards.
        return new ProgressResponse(count, new byte[0]);
    }

    @Override
    public ProgressResponse readProgressResponse(boolean tryAgain) {
        try {
            // Starting from zero counts forces a real wait until bytes are available, and the
            // buffer is then sized to exactly what is available.
            waitPrintQuantityResponse(0, 0, tryAgain);
            byte[] buf = new byte[inputStream.available()];
            DataSend.readData(inputStream, buf);
            ProgressResponse progress = parsePrintQuantity(buf);
            PrintLogger.info("a5", "waitPrintQuantityResponse","progress is null "+(progress.index == -1));
            // 如果一直读不到结果，则优先判断是否有异常
            //这里遍历只是为了判定有无异常码,遍历是为了不改变原有的报错异常展示顺序
            for (int code = 1; code <= 8; code++) {
                if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(code))) {
                    progress.abnormalCode = code;
                }
            }
            // If several abnormal codes appear, abnormalCode keeps the highest when progress was
            // found; without progress the lowest is thrown.
            if (progress.index != -1) {
                LogFileUtils.d("P1PrintTask", "P1S打印进度: " + progress.toString());
                return progress;
            } else {
                //这里遍历只是为了判定有无异常码,遍历是为了不改变原有的报错异常展示顺序
                for (int code = 1; code <= 8; code++) {
                    if (DataCheck.isContainData(buf, DataGenerator.generateAbnormalResponse(code))) {
                        PrinterConstants.abnormalError = true;
                        printState.set(4);
                        throw new JCPrinter.PrinterException(code << 8);
                    }
                }
            }
        } catch (IOException ie) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5632);
        }
        PrintLogger.info("a5", "waitPrintQuantityResponse","progress return null");
        return null;
    }

    @Override
    public PrintData createPageData(byte[] imageData, int imgWidth, int imgHeight, boolean needCompact, boolean haveOrder) {
        // The encoder works against getMaxWidth, so pages wider than 664 pixels cannot be sent as
        // they are.
        return BitmapFrameEncoder.encodeBitmap(imageData,imgWidth, imgHeight, 200, getMaxWidth(),
                needCompact, haveOrder);
    }

    @Override
    public HashSet<Integer> getIgnoredErrorCodes() {
        return new HashSet<>();
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {

        // The width and height are cast to int, truncating any fraction. The trimming count gives
        // the pixels masked on each side, and a result of zero or less means no cutting line, so
        // nothing is masked.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        //防越界，如果找不到切割线，就设置为0
        if (trimming <= 0) {
            trimming = 0;
        }

        // Top and bottom are never masked here; vertical margins come from applyMargin instead.
        int top = 0;
        //根据切割线，计算需要屏蔽的像素点
        int left = trimming;

        int bottom = 0;
        int right = trimming;

        // The same trimming value is cut on the left and on the right.
        return new int[]{top, left, bottom, right};
    }
    
}
