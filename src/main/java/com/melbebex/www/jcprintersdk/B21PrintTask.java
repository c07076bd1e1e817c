/*
 * Sends label pages to a printer whose print width is 384 dots. sendPageData queues a task and,
 * for each copy or page, sends a page start and size, streams the encoded line pages packet by
 * packet and ends the page. Before each line page after the first, checkPrintProgress polls the
 * printer: it reads free buffer space into sparePacket, advances the current task by the pages
 * printed and reports device errors. printState, pendingTasks and pagePrintTask are shared across
 * threads under jobLock. sendStartJob must set state 1 first, because states 0, 3 and 4 make every
 * send loop return, and state 2 makes them wait.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields such as printState, jobLock, pendingTasks, sparePacket and the streams are inherited from
 * PrinterTask.
 */
public class B21PrintTask extends PrinterTask {

    public static volatile B21PrintTask instance;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, the inner
     * test stops two racing threads from each creating one, and volatile ensures readers never see
     * a half-built object.
     */
    public static B21PrintTask getInstance() {
        if (instance == null) {
            synchronized (B21PrintTask.class) {
                if (instance == null) {
                    instance = new B21PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int paperType, int rotation, double width, double height) {
        // Trimming is taken from both sides against the 384-dot width; indexes 1 and 3 receive the
        // same trimming, and a trimming of zero or less becomes 0.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0){
            // Index 2 gets mm2Pix of getScale, so paper type 2 yields mm2Pix(1) and any other type
            // yields mm2Pix(0).
            return new int[]{0,trimming,mm2Pix(getScale(paperType)),trimming};
        }else {
            return new int[]{0,0,mm2Pix(getScale(paperType)),0};
        }
    }

    @Override
    public void sendPageTask(ProgressTracker printImageTask) {
        // jobLock is held so that page start and page size go out as one unit; jobLock.wait(10)
        // briefly releases it so that resume or cancelJob can get in while this loop waits out a
        // pause.
        synchronized (jobLock) {
            PrintLogger.debug("B21C2BZXPrintTask", "sendPageInfo", "获得printLock锁");
            while (printState.get() == 2) {
                readyToSend = true;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    jobLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The state is checked again after the pause, because a cancel may have arrived while
            // waiting.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLogger.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(printImageTask);
        }

        // Packet streaming runs outside jobLock, so pause and cancelJob can still take the lock
        // during a long page; the method checks printState itself.
        sendPageData((PrintData) printImageTask.data);

        synchronized (jobLock) {
            // A cancelled job gets no end-page command.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                PrintLogger.debug("B21C2BZXPrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    @Override
    public void sendPageSize(ProgressTracker printTask) {
        PrintData printData = (PrintData) printTask.data;
        // Tall pages (height at least maxPacket) are declared as one copy each, and the caller
        // repeats them; shorter pages are declared once with the full quantity. For example,
        // height 500, maxPacket 400 and quantity 3 give three page sends, each with quantity 1.
        int quantity = printData.height >= maxPacket ? 1 : printTask.quantity;
        // sendDataLock serializes this exchange with the resend checks in checkAndResend.
        synchronized (DataSend.sendDataLock) {
            int result = DataSend.sendPageSize(printData.height, printData.width, quantity, outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public boolean cancelJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        PrintLogger.debug("B21C2BZXPrintTask", "cancelJob", "call method");
        // The flag and state 3 are set before taking jobLock, so loops running outside the lock
        // see the cancel and return.
        DataSend.sCancelJob = true;
        printState.set(3);
        synchronized (jobLock) {
            PrintLogger.debug("B21C2BZXPrintTask", "cancelJob", "获得printLock锁");
            try {
                // Errors from the end command, the executor shutdown or the sleep are only logged;
                // the job is still marked stopped and true is returned.
                sendEndJob();

                if (executor != null) {
                    executor.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
                PrintLogger.debug("B21C2BZXPrintTask", "cancelJob", "end " + printState);
                PrintStateManager.getInstance().setStopped(true);
                // Clearing the current task stops checkPrintProgress from advancing progress on
                // it.
                pagePrintTask = null;
            return true;
        }



    }

    @Override
    public void sendStartJob() {
        // The start instruction carrying totalQuantity is sent only when the state is not already
        // 1, so a repeated call does not resend it; a nonzero reply throws and leaves the state
        // unchanged.
        boolean allowSend = printState.get() != 1;
        if (allowSend) {
            int result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantity);
            if (result != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLogger.info("B21C2BZXPrintTask", "sendPrintStart", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    @Override
    public void pause(InputStream mInputStream, OutputStream mOutputStream) {
        PrintLogger.debug("B21C2BZXPrintTask", "pause", "begin");
        // In state 4 no pause command is sent: the waiting pages are handed to onError, the
        // end-job check runs with its errors ignored, and onPause(true) is still reported.
        if (printState.get() == 4) {
            processWaitPage();
            dataCallBack.onError(pendingTasks);
            try {
                DataCheck.checkEndJob(15, mOutputStream, mInputStream, callback);
            } catch (Exception e) {
            }
            PrintStateManager.getInstance().setStopped(true);
            // 通知
            if (callback != null) {
                callback.onPause(true);
            }
            PrintLogger.debug("B21C2BZXPrintTask", "pause", "end, state:" + printState.get());
            return;
        }
        synchronized (jobLock) {
            PrintLogger.debug("B21C2BZXPrintTask", "pause", "获得printLock锁");
            // State 2 is set under jobLock so every send loop starts waiting; onPause(true) is
            // reported even if the pause command throws.
            printState.set(2);
            try {
                DataSend.sendPauseOrResume(true, mOutputStream, mInputStream, callback);
                processWaitPage();
                readyToSend = true;
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 通知
            if (callback != null) {
                callback.onPause(true);
            }
            PrintLogger.debug("B21C2BZXPrintTask", "pause", "end, state:" + printState.get());
        }
    }

    @Override
    public void resume(InputStream mInputStream, OutputStream mOutputStream) {
        PrintLogger.debug("B21C2BZXPrintTask", "resume", "begin");
        PrintStateManager.getInstance().setStopped(false);
        // Only a paused job (state 2) is resumed in place; any other state resets to 0 and
        // restarts through printPage after onResume.
        if (printState.get() == 2) {
            synchronized (jobLock) {
                PrintLogger.debug("B21C2BZXPrintTask", "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, mOutputStream, mInputStream, callback);
                } catch (Exception e) {
                    // 发送失败时仍恢复为打印状态
                } finally {
                    System.currentTimeMillis();
                    printState.set(1);
                    PrintLogger.debug("B21C2BZXPrintTask", "resume", "end " + printState);
                }
            }
            // The one-second sleep runs outside jobLock; if it is interrupted, onResume is not
            // called.
            try {
                Thread.sleep(1000);
                // 通知
                if (callback != null) {
                    callback.onResume(true);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onResume(true);
            }
            printState.set(0);
            // 直接重新开始打印
            printPage();
        }
    }

    @Override
    public void sendPageData(ProgressTracker printTask) {
        synchronized (jobLock) {
            // The first task queued becomes the one whose progress checkPrintProgress tracks.
            if (pagePrintTask == null) {
                pagePrintTask = printTask;
            }
            if (printTask == null) {
                PrintLogger.debug("B21C2BZXPrintTask", "sendPageData", "无数据");
                return;
            } else {
                PrintLogger.debug("B21C2BZXPrintTask", "sendPageData", "printTask:" + printTask.toString() + " page_height:" + ((PrintData) printTask.data).height + "   maxPacket:" + maxPacket);
            }
            // In state 4 the task is reported back through onError and is not queued.
            if (printState.get() == 4) {
                ArrayList<ProgressTracker> printTasks = new ArrayList<>();
                printTasks.add(printTask);
                dataCallBack.onError(new ArrayList<>(printTasks));
                return;
            }
            // Queued tasks stay in pendingTasks until checkPrintProgress finds them finished.
            pendingTasks.add(printTask);
        }
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return;
        }

        readyToSend = false;
        try {
            PrintData printData = (PrintData) printTask.data;
            // Tall pages are sent once per copy, checking the state before each copy; others are
            // sent once with the printer repeating them.
            if (printData.height >= maxPacket) {
                for (int i = 0; i < printTask.quantity; i++) {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        return;
                    }
                    sendPageTask(printTask);
                }
            } else {
                sendPageTask(printTask);
            }
            readyToSend = true;
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                return;
            }
            // The next page is requested only after a full send and only while the job is still
            // running; a PrinterException goes to handleException instead.
            dataCallBack.need();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    @Override
    public void sendPageData(PrintData printData) {
        // remaining is the number of rows not yet acknowledged, and count is the 1-based index of
        // the current line page.
        int remaining = printData.height;
        PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + remaining);

        int count = 1;
        PrintData.LinePage[] linePages = printData.pages;
        int linePageCount = linePages.length;

        for (int pageIndex = 0; pageIndex < linePageCount; ++pageIndex) {
            PrintData.LinePage linePage = linePages[pageIndex];
            // Each pass either sends this line page and breaks, returns on a terminal state, or
            // continues to retry after a wait; an InterruptedException also retries the same line
            // page.
            while (true) {
                try {
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    // While noDataSent is true, the pause and buffer-space checks are skipped; it
                    // is cleared below, so from the second line page on each one waits for them.
                    if (!noDataSent) {
                        if (printState.get() == 2) {
                            readyToSend = true;
                            Thread.sleep(100);
                            synchronized (jobLock) {
                                jobLock.wait(5);
                            }
                            continue;
                        }
                        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                            PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                            return;
                        }
                        checkPrintProgress(true);
                        // Waits only when sparePacket is no larger than the line count, the packet
                        // size and the page height all at once. For example, spare 100, 150 lines,
                        // packet size 200 and height 800 waits; spare 300 exceeds 200 and sends.
                        if (sparePacket <= linePage.lines.length && sparePacket <= packetSize && sparePacket <= printData.height) {
                            PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                            Thread.sleep(100);
                            synchronized (jobLock) {
                                jobLock.wait(5);
                            }
                            Thread.sleep(50);
                            continue;
                        }
                    }
                    // A pause is honoured even when the space check was skipped.
                    while (printState.get() == 2) {
                        try {
                            readyToSend = true;
                            Thread.sleep(100);
                            synchronized (jobLock) {
                                jobLock.wait(5);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + printState.get());
                    }
                    if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
                        PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }

                    readyToSend = false;
                    noDataSent = false;
                    PrintData.LineData[] packets = linePage.lines;
                    int packetCount = packets.length;

                    for (int packetIndex = 0; packetIndex < packetCount; ++packetIndex) {
                        this.sendDataPacket(packets[packetIndex]);
                    }

                    // For example, with packet size 200 and height 500, the expected heights are
                    // 200, then 400, then 500 once remaining (100) falls below the packet size.
                    int expectedHeight = remaining < packetSize ? printData.height : packetSize * count;
                    // Local estimate of free space until the next poll overwrites it.
                    sparePacket -= packetSize;
                    PrintLogger.debug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                    // 返回1,表示请求一次数据
                    int result = checkAndResend(expectedHeight, linePage);
                    if (result == 1) {
                        remaining -= packetSize;
                    }

                    ++count;
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public PrintData createPageData(byte[] data, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        return BitmapFrameEncoder.encodeBitmap(data, pageWidth, pageHeight, packetSize, getMaxWidth(), trimBlankRows, zeroCountsByThird);
    }

    /**
     * Polls until the printer answers 1: an answer of 3 resends every packet of the line page, and
     * other answers just poll again. The counter check throws on the eleventh pass, so there are
     * at most ten polls, and the method only ever returns 1.
     */
    public int checkAndResend(int minBytes, PrintData.LinePage linePage) {
        int result;
        int count = 0;
        do {
            if (count++ >= 10) {
                throw new JCPrinter.PrinterException(1539);
            }
            synchronized (DataSend.sendDataLock) {
                result = DataCheck.printCheckDataDataResend(outputStream, inputStream, minBytes, this.printState.get() == 0);
            }
            PrintLogger.info("B21C2BZXPrintTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return result;
            } else if (result == 3) {
                PrintData.LineData[] packets = linePage.lines;
                int packetCount = packets.length;
                for (int packetIndex = 0; packetIndex < packetCount; ++packetIndex) {
                    this.sendDataPacket(packets[packetIndex]);
                }
            }
        } while (result != 1);
        return result;
    }

    @Override
    public synchronized boolean checkPrintProgress(boolean countTimeouts) {
        if (this.printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        PrintLogger.debug("B21C2BZXPrintTask", "waitProgress", "开始发送数据a3");
        byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (bytes == null) {
            PrintConstants.communicationError = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else {
            // An all-zero reply counts as empty; five in a row raise a communication error, and
            // any other reply resets the count.
            byte[] emptyArr = new byte[bytes.length];
            if (Arrays.equals(bytes, emptyArr)) {
                emptyCount++;
                PrintLogger.debug("B21C2BZXPrintTask", "waitProgress", "emptyCount:" + emptyCount);
                // 停止打印
                if (emptyCount >= 5) {
                    PrintConstants.communicationError = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }

        if (this.printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return false;
        }
        int headerIndex = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.PAGE_STATUS_HEADER);
        if (headerIndex != -1) {
            if (bytes[headerIndex] == 0x55 && bytes[headerIndex + 1] == 0x55 && bytes[headerIndex + 2] == (byte) 0xB3) {
                // Free space is bytes 8 (high, sign-extended) and 9 (unsigned) after the header:
                // 0x01, 0x2C gives 256 + 44 = 300.
                if (bytes.length >= headerIndex + 10) {
                    sparePacket = bytes[headerIndex + 8] << 8;
                    sparePacket += ByteUtil.byte2int(bytes[headerIndex + 9]);
                    PrintLogger.debug("B21C2BZXPrintTask", "waitProgress", "sparePacket is " + sparePacket);
                }

                if (bytes.length >= headerIndex + 6) {
                    int page = (bytes[headerIndex + 4] << 8) + ByteUtil.byte2int(bytes[headerIndex + 5]);
                    // A changed page counter resets the timeout count and advances the task once
                    // per newly printed page, for example three advances when lastPage is 2 and
                    // page is 5.
                    if (page != lastPage) {
                        timeoutCount = 0;
                        PrintLogger.info("B21C2BZXPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                        int completedPages = page - lastPage;
                        lastPage = page;
                        PrintLogger.info("B21C2BZXPrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                        if (pagePrintTask != null) {
                            for (int i = 0; i < completedPages && pagePrintTask != null; i++) {
                                pagePrintTask.advance();
                                totalQuantity--;
                                PrintLogger.info("B21C2BZXPrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                                // A finished task leaves the queue and the next queued task
                                // becomes current; the empty case re-checks under jobLock because
                                // sendPageData may queue a task meanwhile.
                                if (pagePrintTask.isFinished()) {
                                    pendingTasks.remove(pagePrintTask);
                                    if (pendingTasks.size() > 0) {
                                        pagePrintTask = pendingTasks.get(0);
                                    } else {
                                        synchronized (jobLock) {
                                            if (pagePrintTask != null) {
                                                pagePrintTask = null;
                                            }
                                            if (pendingTasks.size() > 0) {
                                                pagePrintTask = pendingTasks.get(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (bytes.length > headerIndex + 10) {
                    // A positive byte 10 becomes the error code shifted left by 8, so 0x03 gives
                    // 768.
                    if (bytes[headerIndex + 10] > 0) {
                        int err = bytes[headerIndex + 10] << 8;
                        handleException(new JCPrinter.PrinterException(err));
                        return true;
                    }
                }
            }
        }

        int index = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.ERROR_STATUS_HEADER);
        if (index != -1) {
            if (bytes[index] == 0x55 && bytes[index + 1] == 0x55 && bytes[index + 2] == (byte) 0xDB) {
                int err = bytes[index + 4] << 8;
                handleException(new JCPrinter.PrinterException(err));
                return true;
            }
        }

        // Polls in state 1 without a page change are counted, and the 201st throws.
        if (printState.get() == 1 && countTimeouts) {
            timeoutCount++;
        }
        if (timeoutCount > 200) {
            PrintConstants.communicationError = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * Returns a margin in millimetres: 1 at paper type 2, 0 at any other paper type.
     */
    public double getScale(int paperType){
        if (paperType == 2) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getMaxWidth() {
        // 384 dots is the width passed to trimming and bitmap encoding.
        return 384;
    }

    @Override
    public float getDpiScale() {
        return 8f;
    }
}
