/*
 * Drives print jobs for a printer whose pages are at most 864 pixels wide at 11.81 pixels per
 * millimetre, through one shared instance. printPage holds jobLock while it starts a fresh job and
 * sends one page. It then polls progress through waitProgressResponse and waitProgress until every
 * copy is reported or the state leaves 1. pause and cancelJob also take jobLock and change
 * printState and the two flags. The short jobLock.wait calls in the print path release the lock,
 * so pause and cancelJob can run while a page is printing.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Discription: B32打印任务
 */
public class B32PrintTask extends ProtocolV2PrinterTask {
    /**
     * Volatile, so the double-checked locking in getInstance hands out only a fully built object.
     */
    public static volatile B32PrintTask instance;
    /**
     * Set by cancelJob and pause; while it is true, waitProgressResponse logs errors instead of
     * rethrowing them.
     */
    public boolean cancelRequested = false;
    /**
     * True while printPage waits for progress; pause then sends a cancel packet before ending the
     * job.
     */
    public boolean waitingForProgress = false;

    public static B32PrintTask getInstance() {
        if (instance == null) {
            synchronized (B32PrintTask.class) {
                if (instance == null) {
                    instance = new B32PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * A result of -3 raises PrinterException 0x1400, and 0 logs success. Any other result, or an
     * IOException, only logs a failure, so printPage goes on sending the page.
     */
    public final void writeRfid(byte[] bytes) {
        PrintLogger.info("B32NewPrintTask", "sendWriteRFID", ByteUtil.toHexLog(bytes));
        try {
            int result = DataSend.sendWriteRFID(bytes, outputStream, inputStream, callback);
            if (result == -3) {
                throw new JCPrinter.PrinterException(0x1400);
            } else if (result == 0) {
                PrintLogger.info("B32NewPrintTask", "sendWriteRFID","success");
                return;
            }
        } catch (IOException e) {

        }
        PrintLogger.info("B32NewPrintTask", "sendWriteRFID","fail");
    }

    /**
     * cancelRequested is set before locking, so a progress loop that fails during the cancel does
     * not rethrow. A job in state 2 or 6, as pause leaves it, only gets the end-job check with 15.
     * Otherwise a job in state 1 first gets a cancel instruction, then sendEndJob runs and the
     * state ends as 3. Returns true whenever it returns.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLogger.info("B32NewPrintTask","cancelJob"," begin");
        cancelRequested = true;
        synchronized (jobLock) {
            if (printState.get() == 2 || printState.get() == 6) {
                //已经被暂停了
                try {
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e) {

                }
                return true;
            }
        }
        synchronized (jobLock) {
            if (printState.get() == 1) {
                //正在发送数据,取消
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    // Releases jobLock for up to 10 ms so a thread blocked on it, such as the
                    // printing one, can run before the end-job instruction is sent.
                    jobLock.wait(10);
                    printState.set(3);
                } catch (Exception e) {

                }
            }
            sendEndJob();
            printState.set(3);
        }
        PrintStateManager.getInstance().setInterrupted(true);
        PrintLogger.info("B32NewPrintTask","cancelJob"," end");
        return true;
    }

    /**
     * Resets ignored errors, the interrupted mark and both flags, so an earlier cancel or pause
     * does not carry over. A PrinterException from any step sets state 4, which pause treats as an
     * error stop, and goes to handleException instead of to the caller.
     */
    @Override
    public void printPage() {
        PrintLogger.info("B32NewPrintTask", "printPage", "method begin");
        DataProcess.setIgnoredErrors(new byte[]{});
        PrintStateManager.getInstance().setInterrupted(false);
        cancelRequested = false;
        waitingForProgress = false;
        try {
            synchronized (jobLock) {
                PrintLogger.info("B32NewPrintTask","printPage","start print begin");
                // Only a fresh job (state 0) sends the start instruction; lastPage goes back to 0
                // so waitProgress counts reported pages from zero.
                if (printState.get() == 0) {
                    lastPage = 0;
                    sendStartJob();
                }
                // Page data goes out only in state 1; any other state, such as 3 or 6 after a
                // cancel or pause, only logs an error.
                if (printState.get() == 1) {
                    //发送数据
                    sendPageStart();
                    //写入rfid
                    if (pagePrintTask.rfidData != null && pagePrintTask.rfidData.length > 0) {
                        // RFID bytes are written only for printer models 2050 and 2052, and only
                        // when the page task holds some.
                        if (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel) {
                            writeRfid(pagePrintTask.rfidData);
                        }
                    }

                    //发送x,y
                    sendPageHeight(currentPage);
                    sendPrintTimes(pagePrintTask.quantity);
                    sendPageData(currentPage);
                    sendEndPage();
                    try {
                        // Set before the wait because pause can take jobLock during it and relies
                        // on this flag to send a cancel packet.
                        waitingForProgress = true;
                        jobLock.wait(10);
                    } catch (Exception e) {

                    }
                    waitProgressResponse();
                } else {
                    PrintLogger.error("B32NewPrintTask", "printPage", "failed to send page data cause of wrong state:"
                            + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            printState.set(4);
            handleException(e);
        }
        PrintLogger.info("B32NewPrintTask", "printPage", "end");
    }

    /**
     *
     * @return true 接收到进度响应
     * @throws com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException
     */
    @Override
    public boolean waitProgress() {
        // Polls up to 300 times with a 100 ms sleep after each poll that neither returns nor
        // throws, so it gives up with 0x160C after at least 30 seconds of sleeping. Callers must
        // hold jobLock, since it calls jobLock.wait. Returns true after one change in the reported
        // page count, and false once the state is 2 or 3. Example: a count of 3 with lastPage 1
        // advances the page task twice and reports progress and ribbon use for each copy.
        waitingForProgress = true;
        for (int i = 0; i < 300; i++) {
            byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (response == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(0x160C);
            }
            if (printState.get() == 2 || printState.get() == 3) {
                return false;
            }
            int index = indexOf(response, PrintConstants.PRINT_ERROR_HEADER);
            // Only 0x55 0x55 0xDB at the header counts as an error; any other match skips progress
            // parsing for this reply, and polling continues.
            if (index != -1) {
                if (response[index] == ((byte) 0x55) && response[index + 1] == ((byte) 0x55) && response[index + 2] == ((byte) 0xDB)) {
                    PrintConstants.hasPrinterError = true;
                    printState.set(4);
                    //转换错误码
                    if ((index + 4) >= response.length) {
                        throw new JCPrinter.PrinterException(0x160C);
                    }
                    // Three codes are remapped before moving into the high byte: 14 becomes 13,
                    // giving 13 << 8 = 0x0D00; 15 becomes 12, and 10 becomes 20.
                    switch (response[index + 4]) {
                        case 14:
                            response[index + 4] = 13;
                            break;
                        case 15:
                            response[index + 4] = 12;
                            break;
                        case 10:
                            response[index + 4] = 20;
                            break;
                    }
                    throw new JCPrinter.PrinterException(response[index + 4] << 8);
                }
            } else {
                int progressIndex = indexOf(response, PrintConstants.PAGE_PROGRESS_HEADER);
                if (progressIndex != -1) {
                    if (response[progressIndex] == ((byte) 0x55) && response[progressIndex + 1] == ((byte) 0x55) && response[progressIndex + 2] == ((byte) 0xB3)) {
                        if (response.length >= progressIndex + 6) {
                            int page = response[progressIndex + 4];
                            // The high byte is shifted left by 8 and the low byte is added
                            // unsigned: bytes 0x01 and 0x02 give 258.
                            page = (page << 8) + ByteUtil.byte2int(response[progressIndex + 5]);
                            if (page != lastPage) {
                                PrintLogger.warn("B32NewPrintTask","waitProgress","page:"+page+"   lastPage:"+lastPage);
                                int progress = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < progress; j++) {
                                    pagePrintTask.advance();
                                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                                    // Ribbon use per copy is the page length along the feed:
                                    // widthMm when rotated 90 or 270, otherwise heightMm.
                                    notifyRibbonUsed(currentPage.rotation == 90 || currentPage.rotation == 270
                                            ? currentPage.widthMm : currentPage.heightMm);
                                }
                                try {
                                    jobLock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }//for循环结束
        PrintConstants.hasPrinterError = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(0x160C);
    }

    /**
     * Repeats waitProgress until the page task finishes or the state leaves 1. Errors are rethrown
     * to printPage unless cancelRequested is set, in which case the loop goes on. Every
     * PrinterException path in waitProgress sets state 4 first, so the loop then ends at the next
     * check.
     */
    public final void waitProgressResponse() {
        PrintLogger.info("B32NewPrintTask", "waitProgressResponse", "begin");
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
            try {
                waitProgress();
            } catch (JCPrinter.PrinterException e) {
                PrintLogger.info("B32NewPrintTask", "waitProgressResponse", "error:" + e.errorCode);
                waitingForProgress = false;
                if (!cancelRequested) {
                    throw e;
                }
            } catch (Exception e) {
                waitingForProgress = false;
                PrintLogger.info("B32NewPrintTask", "waitProgressResponse", "error:" + e.getMessage());
                if (!cancelRequested) {
                    throw e;
                }
            }
        }
        waitingForProgress = false;
        PrintLogger.info("B32NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * In state 4 the job moves to state 2, gets the end-job check with 15, and the pause is
     * reported. In state 1, a cancel packet goes first if progress is awaited, then sendEndJob
     * runs. A 0x500 error from either instruction goes to handleException and returns without
     * onPause. Other errors are logged, and the state still ends as 6.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.info("B32NewPrintTask", "pause", "begin, state:" + printState.get());
        if (printState.get() == 4) {
            synchronized (jobLock) {
                //出现错误
                try {
                    printState.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e) {

                }
            }
            PrintStateManager.getInstance().setInterrupted(true);
            callback.onPause(true);
            return;
        }
        synchronized (jobLock) {
            if (printState.get() == 1) {
                if (waitingForProgress) {
                    try {
                        // Set first so that an error the progress loop hits after the cancel
                        // packet is not rethrown.
                        cancelRequested = true;
                        //发取消包
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        PrintLogger.warn("B32NewPrintTask","pause","取消异常cancel");
                        if(e instanceof JCPrinter.PrinterException){
                            int code = ((JCPrinter.PrinterException) e).errorCode;
                            if(code == 0x500){
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                    try {
                        jobLock.wait(10);
                    } catch (Exception e) {
                    }
                }
                try {
                    // State 2 is held during sendEndJob and state 6 afterwards; cancelJob treats
                    // both as paused.
                    printState.set(2);
                    sendEndJob();
                    printState.set(6);
                } catch (Exception e) {
                    PrintLogger.warn("B32NewPrintTask","pause","取消异常EndJob");

                    if(e instanceof JCPrinter.PrinterException){
                        int code = ((JCPrinter.PrinterException) e).errorCode;
                        if(code == 0x500){
                            handleException((JCPrinter.PrinterException) e);
                            return;
                        }
                    }
                }
            }
            printState.set(6);
        }
        PrintStateManager.getInstance().setInterrupted(true);
        callback.onPause(true);
        PrintLogger.info("B32NewPrintTask", "pause", "end, state:" + printState.get());
    }

    /**
     * Margins are top, left, bottom, right. Label mode 2 reserves mm2Pix(1) bottom rows.
     */
    @Override
    public int[] calcMarginPixels(int labelPrintMode, int orientation, double printWidth, double printHeight) {
        // Top is always 0. Left and right both take the trimming for the 864-pixel maximum, or 0
        // when it is not positive.
        int[] margins = new int[4];
        int margin = BitmapFileUtils.getTrimming(orientation, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (margin > 0) {
            margins[0] = 0;
            margins[1] = margin;
            margins[2] = mm2Pix(getOffsetMm(labelPrintMode));
            margins[3] = margin;
        } else {
            margins[0] = 0;
            margins[1] = 0;
            margins[2] = mm2Pix(getOffsetMm(labelPrintMode));
            margins[3] = 0;
        }
        return margins;
    }

    @Override
    public PrintData createPageData(byte[] imageData, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        // This model always encodes pages with both encoding flags off,
        // whatever the caller asks for.
        return super.createPageData(imageData, pageWidth, pageHeight, false, false);
    }

    public double getOffsetMm(int labelPrintMode) {
        return  labelPrintMode == 2 ? 1 : 0;
    }

    @Override
    public float getDpiScale() {
        // Pixels per millimetre: the 864-pixel maximum width is 864 / 11.81 ≈ 73.2 mm.
        return 11.81F;
    }

    @Override
    public int getMaxWidth() {
        return 864;
    }
}
