/*
 * Drives print jobs on protocol-2 printers. printPage starts the job when printState is 0; then,
 * for each page, it sends the page start, the page size, the line data in chunks with a check
 * round after each chunk, and the end page, and it waits for a page count before going on to the
 * next page. printState is shared with the base class: 0 triggers the start command, 1 keeps pages
 * going, 2 or 3 end the wait, and 4 is set on failures. Every failure surfaces as a
 * PrinterException that printPage passes to handleException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 用于处理协议2打印机的打印任务
 */

@SuppressWarnings("all")
public abstract class ProtocolV2PrinterTask extends BasePrinter {
    /**
     * Page counts from the printer are cumulative, so progress is the difference from this value;
     * startJob and printPage reset it to 0.
     */
    public int lastPage = 0;   //上一次查询到的打印页数
    /**
     * Counts consecutive all-zero replies within one waitProgress call; five in a row fail the
     * job.
     */
    public int emptyResponseCount = 0; //返回查询打印结果接口，返回打印结果为0次数；

    @Override
    public void setTotalQuantityOfPrints(int quantity) {}

    @Override
    public void sendPageHeight(PrintData currentPage) {
        // Height and width go out in one command; any non-zero return aborts with code 5642, which
        // printPage catches.
        int ret = DataSend.sendPageSize(currentPage.height, currentPage.width, outputStream, inputStream, callback);
        if (ret != 0) throw new JCPrinter.PrinterException(5642);
    }

    @Override
    public void sendPageData(PrintData currentPage) {
        int remainHeight = currentPage.height;
        PrintLogger.debug("s0", "sendPrintData", "pageHeight is " + remainHeight);
        int index = 1;
        PrintData.LinePage[] pages = currentPage.pages;
        for (PrintData.LinePage linePage : pages) {
            for (PrintData.LineData line : linePage.lines) {
                sendDataPacket(line);
            }

            //check data
            int height = remainHeight < chunkHeight ? (currentPage.height) : (200 * index);
            int checkNumberResult = checkAndResend(height, linePage);
            // checkAndResend only returns 1 or throws, so remainHeight shrinks after every chunk.
            if (checkNumberResult == 1)
                remainHeight -= chunkHeight;

            index++;
        }
    }

    @Override
    public void printPage() {
        try {
            DataProcess.setIgnoredErrors(new byte[]{});

            // Print state tracking is switched off only when canPrintPage allows it.
            if (canPrintPage())
                PrintStateManager.getInstance().setEnabled(false);


            synchronized (jobLock) {
                int state = printState.get();
                // State 0 means no job has started yet: the start command is sent once and the
                // page counter restarts, so waitProgress measures progress from zero.
                if (state == 0) {
                    sendStartJob();
                    lastPage = 0;
                }

                // Pages are sent one at a time, each followed by waitProgress, until the task is
                // finished or printState leaves 1.
                while (!pagePrintTask.isFinished() && printState.get() == 1) {
                    PrintLogger.debug("ProtocolV2PrinterTask", "printPage", "send PageData begin");
                    //print page start
                    sendPageStart();
                    //print page size
                    sendPageHeight(currentPage);
                    //send data
                    sendPageData(currentPage);
                    //send end page command
                    sendEndPage();


                    //wait device finished
                    waitProgress();
                    PrintLogger.debug("ProtocolV2PrinterTask", "printPage", "send PageData end, state:" + printState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // A printer failure marks state 4 before the handler runs.
            printState.set(4);
            handleException(e);
        } finally {
            // wait() needs the monitor of jobLock
            synchronized (jobLock) {
                try {
                    jobLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        PrintLogger.debug("ProtocolV2PrinterTask", "printPage", "end state:" + printState);
    }


    /**
     * 等待打印进度（每次发送打印页数）
     */
    public boolean waitProgress() {
        // Counting restarts for each page so that zero replies from earlier pages don't add up.
        emptyResponseCount = 0;

        //waiting for printer finish this page
        for (int i = 0; i < 300; i++) {
            byte[] response = DataSend.printWaitPageNumber(outputStream, inputStream);
            // No reply at all fails the job at once with 5644.
            if (response == null) {
                PrinterConstants.hasPrintError = true;
                printState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            //数据全为零
            byte[] emptyBytes = new byte[response.length];
            // A reply whose bytes are all zero counts toward the limit of five in a row and is
            // polled again without sleeping.
            if (Arrays.equals(response, emptyBytes)) {
                //数据全为零, 增加全为零的次数
                emptyResponseCount = emptyResponseCount + 1;
                if (emptyResponseCount == 5) {
                    PrinterConstants.hasPrintError = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                emptyResponseCount = 0;
                // The error header is searched for first; only when it is absent is the reply read
                // as a page count.
                int instructionIndex = indexOf(response, PrinterConstants.printErrorHeader);

                // States 2 and 3 end the wait with false once a non-empty reply arrives, without
                // reading the count.
                if (printState.get() == 2 || printState.get() == 3)
                    return false;

                if (instructionIndex == -1) {
                    instructionIndex = indexOf(response, PrinterConstants.pageCountHeader);
                    if (instructionIndex != -1) {
                        //返回回来的正确打印值得指令 0X55 0X55 0XB3
                        if (response[instructionIndex] == (byte) 0x55 && response[instructionIndex + 1] == (byte) 0x55 && response[instructionIndex + 2] == ((byte) 0xB3) && response.length >= instructionIndex + 6) {// the count's two bytes must follow the header
                            int index = instructionIndex + 4;
                            // The count is big-endian at offsets 4 and 5 after the header: 0x00
                            // 0x05 gives 5, and with lastPage at 2 the task advances and notifies
                            // progress three times.
                            int page = response[index] << 8;
                            page += ByteUtil.byte2int(response[++index]);
                            if (page != lastPage) {
                                PrintLogger.info("ProtocolV2PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);

                                int progress = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < progress; j++) {
                                    pagePrintTask.advance();
                                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                                }


                                try {
                                    // Reached only from printPage inside synchronized(jobLock), so
                                    // this wait holds the monitor it needs.
                                    jobLock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Returning true lets printPage send the next page; an unchanged
                                // count falls through to the sleep and polls again.
                                return true;
                            }
                        }
                    }
                } else {
                    //返回错误：
                    if (response[instructionIndex] == (byte) 0x55 && response[instructionIndex + 1] == (byte) 0x55 && response[instructionIndex + 2] == ((byte) 0xDB)) {
                        // On an error reply, the byte four past the header, shifted into the high
                        // byte, becomes the exception code, so 0x03 gives 768; if the reply ends
                        // before that byte, 5644 is used.
                        PrinterConstants.hasPrintError = true;
                        printState.set(4);
                        int errorIndex = instructionIndex + 4;
                        if (errorIndex < response.length) {
                            throw new JCPrinter.PrinterException(response[errorIndex] << 8);
                        }
                        throw new JCPrinter.PrinterException(5644);
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The poll limit was reached without progress or an error, so the job fails with 5644.
        PrinterConstants.hasPrintError = true;
        printState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Reset before the base class starts, so counts from a previous job are not taken as
        // progress.
        lastPage = 0;
        PrintLogger.debug("ProtocolV2PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
    }

    /**
     * 检查数据是否正确，如果不正确需要重发数据
     *
     * @param pageHeight
     * @param currentPage
     * @return
     */
    public final int checkAndResend(int pageHeight, PrintData.LinePage currentPage) {
        // Up to ten check rounds; the last argument is true only while printState is still 0.
        for (int i = 0; i < 10; i++) {
            int checkNumberResult = DataCheck.printCheckDataDataResend(outputStream, inputStream, pageHeight, printState.get() == 0);
            PrintLogger.info("ProtocolV2PrinterTask", "sendPrintData", "result:" + checkNumberResult);
            if (checkNumberResult == 1)
                return 1;
            // Result 3 resends every line packet of this chunk before the next round; any other
            // result just asks again.
            if (checkNumberResult == 3) {
                for (PrintData.LineData line : currentPage.lines) {
                    sendDataPacket(line);
                }
            }
        }
        // Ten rounds without confirmation abort with 1539.
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * Finds the first position of target in source by direct comparison; returns -1 when either
     * array is null or empty, or when nothing matches.
     */
    public static int indexOf(byte[] source, byte[] target) {
        if (source == null || target == null || source.length == 0 || target.length == 0)
            return -1;

        int sourceSize = source.length;

        for (int i = 0; i < sourceSize; i++) {
            if (source[i] == target[0] && i + target.length < sourceSize) {//i + target.length < sourceSize keeps the comparison inside source
                // Compares the remaining target bytes one by one; reaching the end of target means
                // a full match.
                int j = 1;
                while (j < target.length) {
                    if (source[i + j] != target[j])
                        break;
                    j++;
                }

                if (j == target.length)
                    return i;
            }

        }

        return -1;
    }
}
