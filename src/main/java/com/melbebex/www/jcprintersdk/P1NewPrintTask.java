/*
 * Prints one page of a job at a time on a printer that takes bitmaps up to 672 dots wide, cutting
 * blank rows from the top and bottom before sending. printPage measures the blank margins of
 * currentPage and encodes the rest. Holding jobLock, it sends the job start and page number once,
 * then for each page the page start, top margin, height, copy count, chunk-checked data and page
 * end. waitProgressResponse then polls for printed-page reports. printState, justSentPage and
 * isCancelled are shared with cancelJob and pause, which use them to decide whether the device
 * needs a cancel command before the job end.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * P1 新指令打印任务实现：支持边距裁剪与暂停逻辑。
 */
public class P1NewPrintTask extends ProtocolV2PrinterTask {

    /**
     * Reset to zero by startJob and sent as the current page number when the job starts; each copy
     * reported by waitProgress adds one.
     */
    public int printedCount = 0; // 已打印成功的页数
    /**
     * volatile so the double-checked getInstance never hands another thread a partly built
     * instance.
     */
    public static volatile P1NewPrintTask instance = null; // 单例实例
    /**
     * Set by cancelJob and pause; while true, waitProgressResponse swallows errors instead of
     * rethrowing them; printPage clears it.
     */
    public boolean isCancelled = false; // 是否已取消或暂停打印任务
    /**
     * Sent as the top margin; forced to 30 for an all-blank page.
     */
    public int marginStart; // 当前页的起始打印行（跳过顶部空白）
    public int marginEnd; // 当前页的结束打印行（跳过底部空白）
    /**
     * Used as the height sent to the device, as the row budget in sendPageData and, converted to
     * millimetres, as the ribbon used per copy.
     */
    public int printHeight; // 当前页的实际打印高度 = 页高 - marginStart - marginEnd
    /**
     * True from the page end until the page's copies are all reported or an error frame arrives;
     * cancelJob and pause send a device cancel only while it is true.
     */
    public boolean justSentPage = false; // 标志当前页是否已发送完毕，等待响应

    /**
     * 获取单例实例
     * 
     * @return P1NewPrintTask实例
     */
    public static P1NewPrintTask getInstance() {
        // The unlocked check avoids locking once the instance exists; the second check inside the
        // lock stops two threads each building one.
        if (instance == null) {
            synchronized (P1NewPrintTask.class) {
                if (instance == null) {
                    instance = new P1NewPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 计算页面两侧需裁剪的像素值
     * 
     * @return {0, 裁剪像素, 0, 裁剪像素}
     */
    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        // Trimming is requested for both sides against the 672-dot maximum width.
        int trim = BitmapFileUtils.getTrimming(
                rotation,
                (int) width,
                (int) height,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getMaxWidth());
        // A zero or negative trim means the page already fits, so nothing is cut.
        if (trim <= 0) {
            trim = 0;
        }

        return new int[] { 0, trim, 0, trim };
    }

    public double pixelToMm(double pix) {
        // Divides by the 11.81 dots per millimetre and rounds up to two decimals, e.g. 60 px gives
        // 5.0804… and then 5.09.
        BigDecimal bg = new BigDecimal(pix / 11.81);
        return bg.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * 新协议打印次数发送
     * 
     * @param printTimes 打印次数
     */
    public void sendPrintTimes(int printTimes) {
        // A nonzero result is used directly as the exception code, after marking the job failed
        // with state 4.
        int result = DataSend.printTimesInstructionSend(printTimes, outputStream, inputStream, callback);

        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    /**
     * 取消打印任务：
     * - 已暂停或已取消时直接发送总结束；
     * - 已发送页数据并等待响应时，先发送设备端取消指令；
     * - 随后发送总结束。
     * 
     * @param outputStream 输出流（发送取消指令）
     * @param inputStream  输入流（读取取消响应）
     * @param callback     回调
     * @return 始终返回 true
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLogger.info("P1NewPrintTask", "cancelJob", " begin");
        isCancelled = true;
        synchronized (jobLock) {
            // States 2 and 6 are what pause leaves behind, so only the job-end check is sent and
            // no device cancel is needed.
            if (printState.get() == 2 || printState.get() == 6) {
                DataCheck.checkEndJob((byte) 0x0F, outputStream, inputStream, callback);
                return true;
            }
        }

        synchronized (jobLock) {
            // A page is in flight only in state 1 with justSentPage set, so only then does the
            // device get a cancel; wait(10) releases jobLock for up to 10 ms so a thread blocked
            // on it can run.
            if (printState.get() == 1 && justSentPage) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    jobLock.wait(10);
                    printState.set(3);
                } catch (Exception e) {
                }
            }
            // State 3 makes waitProgress return false, which ends the polling loop in
            // waitProgressResponse.
            sendEndJob();
            printState.set(3);
        }
        // printPage clears this flag again at the start of the next page.
        PrintInterruptState.getInstance().setInterrupted(true);
        PrintLogger.info("P1NewPrintTask", "cancelJob", " end");
        return true;
    }

    @Override
    public void printPage() {
        // Clears flags left by a cancel or pause of an earlier page so they do not affect this
        // one.
        this.isCancelled = false;
        this.justSentPage = false;
        DataProcess.setIgnoredErrors(new byte[0]);
        PrintInterruptState.getInstance().setInterrupted(false);
        PrintData pageData;
        byte[] pageDataBytes = currentPage.data;

        // 获取当前页面的marginStart和marginEnd
        marginStart = BitmapFrameEncoder.countBlankLeadingRows(pageDataBytes, currentPage.width);
        marginEnd = BitmapFrameEncoder.countBlankTrailingRows(pageDataBytes, currentPage.width);
        printHeight = currentPage.height - marginStart - marginEnd;

        // On an all-blank page every row counts as trailing blank, so a 60-row empty frame is sent
        // instead, giving the device a page with positive height.
        if (currentPage.height == marginEnd) {
            // 空白页的处理
            List<List<List<Byte>>> bitmapList = new ArrayList<>();
            printHeight = 60;
            List<List<Byte>> row = new ArrayList<>();
            row.add(BitmapFrameEncoder.buildEmptyFrame(printHeight, (byte) 0, (byte) 0));
            bitmapList.add(row);
            pageData = BitmapFrameEncoder.toEncodedImage(bitmapList);
            pageData.height = 60;
            pageData.width = 30;
            marginStart = 30;
        } else {
            // Non-blank pages are encoded with blank-row trimming and the third-count option both
            // turned on.
            pageData = createPageData(pageDataBytes, currentPage.width, currentPage.height, true, true);
        }

        try {
            // Rejects margins that exceed the page and any empty print height before anything is
            // sent.
            if (marginStart > currentPage.height || marginEnd > currentPage.height || printHeight <= 0) {
                throw new JCPrinter.PrinterException(6145);
            }
            if (totalQuantity <= 0) { // 打印份数错误
                throw new JCPrinter.PrinterException(24737);
            }
            synchronized (jobLock) {
                PrintLogger.info("z4", "printPage", "sendPageStart Queue :" + printState);
                // State 0 means nothing has been sent yet; sendPageNumber moves the state to 1 on
                // success, so later pages skip the job start.
                if (printState.get() == 0) {
                    sendStartJob();
                    sendPageNumber(printedCount, totalQuantity);
                }
                if (printState.get() == 1) {
                    // The commands go in this fixed order, and each one throws on a nonzero reply,
                    // which stops the rest of the sequence.
                    sendPageStart();
                    sendMarginTop(marginStart);
                    sendPageHeight(pageData);
                    sendPrintTimes(pagePrintTask.quantity);
                    sendPageData(pageData);
                    sendEndPage();

                    try {
                        justSentPage = true;
                        // justSentPage is set before the wait so a cancel or pause that gets
                        // jobLock during these 10 ms sends the device cancel.
                        jobLock.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Returns once pagePrintTask reports finished or the state leaves 1.
                    waitProgressResponse();
                } else {
                    // Any other state means the job was paused, cancelled or failed, so the page
                    // is skipped without an error.
                    PrintLogger.error("w2", "printPage", "failed to send page data cause of wrong state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 is set before handleException, and pause treats that state as a failed job.
            printState.set(4);
            handleException(e);
        }
    }

    @Override
    public void sendEndPage() {
        // 发送结束页

        int result = DataCheck.checkEndPage((byte) 0x14, outputStream, inputStream, callback);
        PrintLogger.debug(BasePrinter.class.getCanonicalName(), "sendEndPage", "receive response");
        // Any nonzero end-page reply becomes the fixed code 5638, not the returned value.
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    @Override
    public void sendStartJob() {
        // In state 1 the job is already open, so the start instruction is not sent again.
        if (printState.get() != 1) {
            int result = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (result == 0) {
                LogFileUtils.d("PrintCache", "总开始成功");
            } else {
                throw new JCPrinter.PrinterException(2306);
            }
        } else {
            return;
        }
    }

    @Override
    public boolean waitProgress() {
        // Polls up to 300 times, sleeping 100 ms after each unproductive reply, which is roughly
        // 30 seconds plus read time before timing out.
        int i = 0;
        while (i < 300) {
            byte[] responseBytes = DataSend.printWaitPageNumber(outputStream, inputStream);

            // A missing reply fails the job at once, without retrying.
            if (responseBytes == null) {
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            // States 2 and 3 are set by pause and cancelJob; returning false stops the polling
            // without an error.
            if (printState.get() == 2 || printState.get() == 3) {
                return false;
            }

            // An error frame takes priority over a progress frame; a found header whose three
            // bytes do not match is ignored, and the loop sleeps and polls again.
            int errorIndex = ProtocolV2PrinterTask.indexOf(responseBytes, PrintConstants.PRINT_ERROR_HEAD);
            if (errorIndex != -1) {
                // 检查帧头是否正确
                if (responseBytes[errorIndex] == 85
                        && responseBytes[errorIndex + 1] == 85
                        && responseBytes[errorIndex + 2] == -37) {

                    // The shared error flag and state 4 are set before the code byte is read, so
                    // even a truncated error frame fails the job.
                    PrintConstants.printErrorOccurred = true;
                    printState.set(4);

                    // 检查响应数据长度
                    if (errorIndex + 4 >= responseBytes.length) {
                        justSentPage = false;
                        throw new JCPrinter.PrinterException(5644);
                    }

                    // 错误码处理
                    switch (responseBytes[errorIndex + 4]) {
                        // Codes 14, 15 and 10 are remapped before the shift left by 8; e.g. byte
                        // 14 becomes 13, giving code 3328.
                        case 14:
                            responseBytes[errorIndex + 4] = 13;
                            break;
                        case 15:
                            responseBytes[errorIndex + 4] = 12;
                            break;
                        case 10:
                            responseBytes[errorIndex + 4] = 20;
                            break;
                        default:
                            break;
                    }
                    justSentPage = false;
                    throw new JCPrinter.PrinterException(responseBytes[errorIndex + 4] << 8);
                }
            } else {
                int progressIndex = ProtocolV2PrinterTask.indexOf(responseBytes, PrintConstants.PAGE_NUMBER_HEAD);
                if (progressIndex != -1
                        && responseBytes[progressIndex] == 85
                        && responseBytes[progressIndex + 1] == 85
                        && responseBytes[progressIndex + 2] == -77) {

                    // 检查响应数据长度
                    if (responseBytes.length >= progressIndex + 6) {
                        // High byte signed and shifted, low byte unsigned; bytes 1 and 2 give page
                        // 258.
                        int page = (responseBytes[progressIndex + 4] << 8) +
                                ByteUtil.byte2int(responseBytes[progressIndex + 5]);

                        // A reply repeating lastPage is treated as no progress, and the loop keeps
                        // polling.
                        if (page != lastPage) {

                            PrintLogger.debug("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                            // Several copies can be reported in one reply; e.g. lastPage 3 and
                            // page 5 give two progress callbacks.
                            int count = page - lastPage;
                            lastPage = page;

                            for (int n = 0; n < count; n++) {
                                printedCount++;
                                pagePrintTask.advance();
                                HashMap<String, Object> result = new HashMap<>(1);
                                // Each copy reports the same ribbon length, derived from the
                                // trimmed printHeight.
                                result.put("carbonUsed", pixelToMm(this.printHeight)); // 背碳数据
                                notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), result);
                                notifyRibbonUsed(pixelToMm(this.printHeight));
                            }

                            // Cleared only when every copy is done, so a cancel between copies
                            // still sends the device cancel.
                            if (pagePrintTask.isFinished()) {
                                justSentPage = false;
                            }
                            try {
                                jobLock.wait(10);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Returns after one new report; waitProgressResponse calls again until
                            // the task finishes.
                            return true;
                        }
                    }
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            i++;
        }

        // error time out
        PrintConstants.printErrorOccurred = true;
        // Timing out after 300 polls fails the job just like an error frame does.
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }

    public final void waitProgressResponse() {

        PrintLogger.info("P1NewPrintTask", "waitProgressResponse", "begin");
        // 等待进度回调结果
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
            try {
                // After a cancel or pause, errors are dropped and the loop re-checks the state,
                // which those calls have moved away from 1.
                waitProgress();
                continue;
            } catch (JCPrinter.PrinterException ex) {
                if (isCancelled) {
                } else {
                    throw ex;
                }
            } catch (Exception ex) {
                if (isCancelled) {
                } else {
                    throw ex;
                }
            }

        }
        PrintLogger.info("P1NewPrintTask", "waitProgressResponse", "end");
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up any fractional pixel, e.g. 10 mm gives 118.1 and then 119; 0 mm gives 0.
        double dotsPerMm = 11.81;
        // 存在小数部分时向上取整
        double pixel = dotsPerMm * mm;
        return (int) ((pixel - Math.floor(pixel)) >= 1e-10 ? (int) pixel + 1 : pixel);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.info("s0", "pause", "begin, state:" + printState.get());
        // A job that already failed is closed with the job-end check and reported as paused,
        // without sending a device cancel.
        if (printState.get() == 4) {
            synchronized (jobLock) {
                try {
                    printState.set(2);
                    DataCheck.checkEndJob((byte) 0x0F, outputStream, inputStream, callback);
                } catch (Exception e) {

                }
            }
            PrintInterruptState.getInstance().setInterrupted(true);
            callback.onPause(true);
            return;
        }

        synchronized (jobLock) {
            if (printState.get() == 1) {
                isCancelled = true;

                // No page is waiting on progress, so the job end is sent directly.
                if (!justSentPage) {
                    try {
                        PrintLogger.info("P1NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        printState.set(2);
                        DataCheck.checkEndJob((byte) 0x0F, outputStream, inputStream, callback);
                    } catch (Exception e) {

                    }

                } else {
                    try {

                        // A page is in flight, so the device is first told to cancel it.
                        DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                    } catch (Exception e) {
                        PrintLogger.debug("P1NewPrintTask", "pause", "取消异常cancel");
                        if (e instanceof JCPrinter.PrinterException) {
                            // Error code 1280 goes to handleException, and pause returns without
                            // calling onPause.
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }

                    }
                    try {
                        jobLock.wait(10);
                    } catch (Exception e) {

                    }

                    try {

                        // State 2 is set before the job end so the polling thread stops; state 6
                        // then marks the pause as completed.
                        printState.set(2);
                        sendEndJob();
                        printState.set(6);
                    } catch (Exception e) {
                        PrintLogger.debug("P1NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException) {
                            if (((JCPrinter.PrinterException) e).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) e);
                                return;
                            }
                        }
                    }
                }
            }
            // Every other state also ends in 6, so a later cancelJob takes its direct job-end
            // path.
            printState.set(6);
        }
        PrintInterruptState.getInstance().setInterrupted(true);
        callback.onPause(true);
        PrintLogger.info("s0", "pause", "end, state:" + printState.get());
    }

    /**
     * Must be positive, or printPage throws 24737 before sending anything.
     */
    public int totalQuantity;

    @Override
    public void setTotalQuantityOfPrints(int totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Cleared after the base setup so each job counts its pages from zero.
        printedCount = 0;
    }

    public void sendPageNumber(int currentPageNumber, int totalPageNumber) {
        // Sent only outside state 1; success is what moves the job into state 1.
        if (printState.get() != 1) {
            int res = DataSend.printPageNumberInstructionSend(currentPageNumber, totalPageNumber, outputStream,
                    inputStream, callback);
            if (res != 0) {
                printState.set(4);
                throw new JCPrinter.PrinterException(res);
            } else {
                printState.set(1);
            }
        }
    }

    /**
     * Sends the trimmed printHeight together with the encoded width, not the full page height.
     */
    @Override
    public void sendPageHeight(PrintData pageData) {
        // 发送高度
        int result = DataSend.sendPageSize(printHeight, pageData.width, outputStream, inputStream, callback);
        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public HashSet<Integer> getIgnoredErrorCodes() {
        return new HashSet<>();
    }

    @Override
    public PrintData createPageData(byte[] data, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        // Encodes with the value 200 and the 672-dot maximum width from getMaxWidth.
        return BitmapFrameEncoder.encodeBitmap(data, pageWidth, pageHeight, 200, getMaxWidth(), trimBlankRows,
                zeroCountsByThird);
    }

    public void sendMarginTop(int printMarginTop) {
        // The device starts printing this many blank rows in, so the trimmed top rows are not sent
        // as data.
        int result = DataSend.printMarginTopInstructionSend(printMarginTop, outputStream, inputStream, callback);

        if (result != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(result);
        }
    }

    @Override
    public void sendPageData(PrintData printData) {

        // 传输的高度
        int needSendHeight = printHeight;

        // The check count increases only after a successful check; a page of 2.5 chunks is checked
        // after its first two line pages only.
        int frameNumber = 1;
        for (PrintData.LinePage linePage : printData.pages) {
            for (PrintData.LineData lineData : linePage.lines) {
                // 发送一行的数据
                sendDataPacket(lineData);
            }
            // 每发送一个分片高度的数据后进行一次校验
            if (needSendHeight >= BasePrinter.chunkHeight) {
                // The check is told whether the job is still in state 0.
                boolean isPrepareState = printState.get() == 0;
                boolean checkState = DataCheck.printCheckData200(outputStream, inputStream, frameNumber,
                        isPrepareState);
                needSendHeight -= BasePrinter.chunkHeight;
                if (checkState) {
                    frameNumber++;
                } else {
                    printState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    @Override
    public int getMaxWidth() {
        // The same width limits both side trimming and bitmap encoding.
        return 672;
    }

    @Override
    public float getDpiScale() {
        // The same 11.81 factor that pixelToMm and mm2Pix use.
        return 11.81f;
    }

}
