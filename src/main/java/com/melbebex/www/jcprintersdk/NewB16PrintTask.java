/*
 * Prints a job one page at a time over a request/response protocol. printPage sends the job start
 * when needed, checks printer status, and sends page start, height, quantity, data and page end.
 * It then polls the printer until the reported page numbers show the page task finished. Job state
 * lives in printState, guarded by jobLock, which printPage holds throughout. pause and cancelJob
 * take the same lock, so they run only while the printing thread waits on it or is done, and they
 * steer it through printState, cancelRequested and waitingForPage.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * B16打印任务：逐页发送数据并等待打印机回传页码
 */
public class NewB16PrintTask extends ProtocolV2PrinterTask {

    /**
     * volatile makes a fully built instance visible to threads reading it in the unlocked outer
     * check of getInstance.
     */
    public static volatile NewB16PrintTask instance;
    /**
     * Set by pause and cancelJob, cleared by printPage and resume; while true, waitForProgress
     * drops polling errors instead of rethrowing them.
     */
    public boolean cancelRequested = false;//是否已发出取消指令
    /**
     * pause reads this to choose between ending the job directly and sending a cancel first.
     */
    public boolean waitingForPage = false;//是否正在等待页面打印完成回调

    public static NewB16PrintTask getInstance() {
        if (instance == null) {
            synchronized (NewB16PrintTask.class) {
                if (instance == null) {
                    instance = new NewB16PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        // A positive offset becomes equal left and right margins; otherwise all four margins are
        // 0.
        int offset = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        if (offset > 0) {
            left = offset;
            top = 0;
            right = offset;
            bottom = 0;
        }

        return new int[]{left, top, right, bottom};
    }

    @Override
    public int getMaxWidth() {
        return 96;
    }

    @Override
    public float getDpiScale() {
        return 8f;
    }

    /**
     * 发送Page Height给打印机
     * @param printData
     */
    @Override
    public void sendPageHeight(PrintData printData) {
        super.sendPageHeight(printData);
    }

    /**
     * 取消打印
     *
     * @param output
     * @param input
     * @param callback
     * @return
     */
    @Override
    public boolean cancelJob(OutputStream output, InputStream input, PrintCallback callback) {
        PrintLogger.info("B16NewPrintTask","cancelJob"," begin");
        // Set before taking jobLock, so a printing thread inside waitForProgress drops the errors
        // the cancel causes and leaves through its state check.
        cancelRequested = true;
        synchronized (jobLock) {
            // States 2 and 6 are the ones pause leaves behind; the job is ended with checkEndJob
            // and set to 3 without sending a cancel.
            if (printState.get() == 2 || printState.get() == 6) {
                DataCheck.checkEndJob(0x0F, output, input, callback);
                printState.set(3);
                return true;
            }
        }
        // Every other state reaches this block; only state 1 sends the cancel instruction first,
        // and sendEndJob follows in all of them.
        synchronized (jobLock) {
            if (printState.get() == 1) {
                DataSend.cancelPrintInstructionSend(output, input);
                try {
                    // wait releases jobLock for up to 10 ms so the printing thread can take it
                    // back; it must be called while holding jobLock.
                    jobLock.wait(10);
                    printState.set(3);
                } catch (Exception e) {}
            }
            sendEndJob();
            printState.set(3);
        }
        PrintStateManager.getInstance().setStopped(true);
        PrintLogger.info("B16NewPrintTask","cancelJob"," end");
        return true;
    }

    /**
     * 打印job中的单页
     */
    @Override
    public void printPage() {
        PrintLogger.info("B16NewPrintTask","printPage","begin");
        try{
            // Flags are reset for each page so a cancel or pause from an earlier page does not
            // affect this one.
            cancelRequested = false;
            waitingForPage = false;
            PrintStateManager.getInstance().setStopped(false);
            DataProcess.setIgnoredErrors(new byte[]{0x0a});
            synchronized (jobLock) {
                // In state 0 the job start is sent and lastPage reset to 0, so the first reported
                // page number counts fully as progress.
                if (printState.get() == 0) {
                    lastPage = 0;
                    sendStartJob();
                }

                /** 在wait的时候, 有可能状态已变, 需要再次添加判断 */
                if(printState.get() == 1){

                    /** 检测打印机状态 -- 打印机其它状态 */
                    checkPrinterStatus();
                    /** 发送PageStart */
                    sendPageStart();
                    /** 发送PageHeight */
                    sendPageHeight(currentPage);
                    sendPrintTimes(pagePrintTask.quantity);
                    /** 发送页面的所有数据 */
                    sendPageData(currentPage);
                    /** 发送End Page */
                    sendEndPage();
                    // Set only after the page end has gone out, so a pause before this point ends
                    // the job directly instead of sending a cancel.
                    waitingForPage = true;

                    // Runs with jobLock held; pause and cancelJob get it only during the 10 ms
                    // wait in waitProgress or after this block ends.
                    waitForProgress();
                }
            }
        }catch (JCPrinter.PrinterException ex){
            // State 4 is the one pause answers by ending the job with checkEndJob.
            printState.set(4);
            handleException(ex);
        }finally {
            synchronized (jobLock){
                jobLock.notifyAll();
            }
            PrintLogger.info("B16NewPrintTask","printPage","end");
        }
    }


    // 轮询打印机回传的页码
    @Override
    public boolean waitProgress() {

        emptyResponseCount = 0;
        for (int i = 0; i < 300; i++) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (bytes == null) {
                PrintConstants.printErrorOccurred = true;
                printState.set(4);

                throw new JCPrinter.PrinterException(0x160C);
            }

            // A zero-filled array of the same length. Five all-zero replies in a row end the wait
            // with 0x160C, and any non-empty reply restarts the count from 0.
            byte[] emptyBytes = new byte[bytes.length];
            if (Arrays.equals(bytes, emptyBytes)) {
                emptyResponseCount++;
                if (emptyResponseCount == 5) {
                    PrintConstants.printErrorOccurred = true;
                    printState.set(4);

                    throw new JCPrinter.PrinterException(0x160C);
                }
            } else {
                emptyResponseCount = 0;
                // A non-empty reply in state 2 or 3, which pause and cancelJob set, returns false
                // without being parsed.
                if (printState.get() != 2 && printState.get() != 3) {
                    int errorIndex = indexOf(bytes, PrintConstants.PRINT_ERROR_HEADER);
                    // If the error header is found but the frame bytes do not match, the reply is
                    // ignored and the loop sleeps.
                    if (errorIndex != -1) {
                        // The byte at offset 4 shifted left by 8 becomes the error code, for
                        // example 0x05 gives 0x0500; without that byte 0x160C is thrown.
                        if (bytes[errorIndex] == 'U' && bytes[errorIndex + 1] == 'U' && bytes[errorIndex + 2] == (byte) 0xDB) {
                            PrintConstants.printErrorOccurred = true;
                            printState.set(4);
                            if ((errorIndex + 4) < bytes.length) {
                                throw new JCPrinter.PrinterException((bytes[errorIndex + 4]) << 8);
                            } else {
                                throw new JCPrinter.PrinterException(0x160C);
                            }
                        }
                    } else {
                        int progressIndex = indexOf(bytes, PrintConstants.PAGE_NUMBER_HEADER);
                        // A page frame needs 'U', 'U', 0xB3 at the found index and at least 6
                        // bytes from it; the page number is the pair at offsets 4 and 5.
                        if (progressIndex != -1 && bytes[progressIndex] == 'U' && bytes[progressIndex + 1] == 'U' && bytes[progressIndex + 2] == (byte) 0xB3 && bytes.length >= progressIndex + 6) {
                            int high = bytes[progressIndex + 4] << 8;
                            int low = ByteUtil.byte2int(bytes[progressIndex + 5]);
                            // Example: high byte 0x01 and a low byte that byte2int turns into 4
                            // give 256 + 4 = 260. The high byte is signed, so 0x80 or above gives
                            // a negative high part.
                            int page = high + low;
                            if(page != lastPage) {
                                PrintLogger.warn("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // Each page counted since the last reply advances the task once
                                // and notifies. Example: lastPage 2 and page 5 give three calls; a
                                // page below lastPage gives none but still updates lastPage and
                                // returns true.
                                int progress = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < progress; j++) {
                                    pagePrintTask.advance();
                                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                                    if (pagePrintTask.isFinished()) {
                                        waitingForPage = false;
                                    }
                                }

                                try {
                                    // Releases jobLock for up to 10 ms after each new page so
                                    // pause or cancelJob can run; the caller must hold jobLock, as
                                    // printPage does.
                                    jobLock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                return true;
                            }
                        }
                    }
                    try {
                        // Thread.sleep keeps jobLock held, so pause and cancelJob stay blocked
                        // during it.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        PrintConstants.printErrorOccurred = true;
        printState.set(4);

        throw new JCPrinter.PrinterException(0x160C);
    }

    // 检测打印机状态 -- 打印机其它状态
    public void checkPrinterStatus(){
        // Only results -3 and -1 stop the page with 0x1600; other values let printing go on.
        int allowResult = allowPrintClear(jobKey, outputStream, inputStream, this.callback);
        if (allowResult == -3 || allowResult == -1) {
            throw new JCPrinter.PrinterException(0x1600);
        }
    }

    public final void waitForProgress() {
        PrintLogger.info("B16NewPrintTask","waitProgressResponse","begin");
        // Polls until the page task finishes or printState leaves 1, as after pause sets 6 or
        // cancelJob sets 3; a null pagePrintTask skips the loop.
        while (pagePrintTask != null
                && !pagePrintTask.isFinished()
                && printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                // With a cancel requested the error is dropped and the loop condition decides
                // whether to go on; otherwise waitingForPage is cleared and the error reaches
                // printPage.
                if (!cancelRequested) {
                    waitingForPage = false;
                    throw e;
                }
            } catch (Exception e) {
                if (!cancelRequested) {
                    waitingForPage = false;
                    throw e;
                }
            }
        }
        waitingForPage = false;
        PrintLogger.info("B16NewPrintTask","waitProgressResponse","end");
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.info("s0","pause","begin, state:"+printState.get());
        // In state 4 the job is ended with checkEndJob under state 2, then the stop flag and the
        // pause callback follow.
        if(printState.get() == 4){
            synchronized (jobLock) {
                try {
                    printState.set(2);
                    DataCheck.checkEndJob(0x0F, outputStream, inputStream, callback);
                } catch (Exception e) {}
            }
            /** 终止打印 */
            PrintStateManager.getInstance().setStopped(true);
            /** 统一通知 - 暂停 */
            callback.onPause(true);
        } else {
            synchronized (jobLock) {

                if (printState.get() == 1) {

                    cancelRequested = true;
                    // If the page end has not gone out yet, or the page task has already finished,
                    // the job is ended directly with checkEndJob.
                    if (!waitingForPage) {
                        try {
                            PrintLogger.info("B16NewPrintTask","pause","\u672a\u7b49\u9875\u7801\u65f6\u70b9\u6682\u505c\u76f4\u63a5\u53d1\u603b\u7ed3\u675f");
                            printState.set(2);
                            DataCheck.checkEndJob(0x0F, outputStream, inputStream, callback);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // Error code 0x0500 from the cancel or from sendEndJob goes to
                            // handleException, and pause returns without setting the stop flag or
                            // calling onPause; other errors are only logged.
                            DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                        } catch (Exception cancelEx) {
                            PrintLogger.warn("B16NewPrintTask","pause","\u53d6\u6d88\u5f02\u5e38cancel");
                            if (cancelEx instanceof JCPrinter.PrinterException &&
                                    ((JCPrinter.PrinterException) cancelEx).errorCode == 0x0500) {
                                handleException((JCPrinter.PrinterException) cancelEx);
                                return;
                            }
                        }
                        try {
                            // Lets the printing thread take jobLock back for up to 10 ms before
                            // the job end is sent.
                            jobLock.wait(10L);
                        } catch (Exception waitEx) {
                        }
                        try {
                            printState.set(2);
                            sendEndJob();
                            printState.set(6);
                        } catch (Exception endEx) {
                            PrintLogger.warn("B16NewPrintTask","pause","\u53d6\u6d88\u5f02\u5e38EndJob");
                            if (endEx instanceof JCPrinter.PrinterException &&
                                    ((JCPrinter.PrinterException) endEx).errorCode == 0x0500) {
                                handleException((JCPrinter.PrinterException) endEx);
                                return;
                            }
                        }
                    }
                }
                // Any state other than 4 ends at 6 here, even when nothing was sent; this also
                // ends waitForProgress, whose loop needs state 1.
                printState.set(6);
            }
            /** 终止打印 */
            PrintStateManager.getInstance().setStopped(true);
            /** 统一通知 - 暂停 */
            callback.onPause(true);
            PrintLogger.info("s0","pause","end, state:"+printState.get());
        }

    }


    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Cleared before the inherited resume so that waitForProgress rethrows errors during the
        // resumed printing again.
        cancelRequested = false;
        super.resume(inputStream, outputStream);
    }

    // ===============================================================================================
    /**
     * 1、验证是否允许打印标签
     * @param jobKey
     * @param output
     * @param input
     * @param callback
     */
    public int allowPrintClear(String jobKey, OutputStream output, InputStream input, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(output, input, callback);
    }


}
