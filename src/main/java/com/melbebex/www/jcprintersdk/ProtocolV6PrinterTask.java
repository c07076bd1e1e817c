/*
 * Extends the V4 printer task to send page bitmaps either as raw line packets or, when
 * config.maxCompress is nonzero, as LZO-compressed batches, and optionally as diff pages built
 * against the previously generated page. generatePageData attaches diff pages through
 * onPageCreated, sendPageSize picks fullPageMode from them, and sendPageData then reads that flag
 * to send either the full pages or the diff pages. Before each send it blocks in waitForSpace,
 * which polls checkPrintProgress. In compressed mode that poll goes to receiveResponse, which
 * parses the printer's reply to update sparePacket, lastPage, pauseStatus and the timeout
 * counters, and advances pagePrintTask with progress callbacks. Reply parsing and writes are
 * serialized on DataSend.sendDataLock, and receiveResponse and checkPrintProgress also synchronize
 * on the task itself.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.PressBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.niimbot.printsdk.minilzo.Minilzo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProtocolV6PrinterTask extends ProtocolV4PrinterTask {

    private static final String TAG = "ProtocolV6PrinterTask";

    /**
     * Set true by sendPageData right after a fresh progress query, so the first waitForSpace can
     * trust sparePacket without querying again; cleared after each packet or batch, so later waits
     * always query the printer first.
     */
    public boolean sendReady = true;
    /**
     * Chosen in sendPageSize and read by sendPageData: true sends data.pages, false sends
     * data.diffPages; the same value is also passed to the printer in the page-size command.
     */
    public boolean fullPageMode = true;

    /**
     * The most recently generated page, used by onPageCreated as the reference for diffing;
     * startJob clears it so a job never diffs against the previous job's last page.
     */
    public PrintData lastPageData;

    /**
     * Groups the line bytes of all pages into batches of at most maxCompress bytes, unless one
     * line alone is larger. Each batch is LZO-compressed and sent as one command tagged with its
     * index batchIndex, after the printer reports room for the batch's packet count. In diff mode that
     * count is the sum of parseFrameIndex over the batch's lines; otherwise it is one per line.
     */
    public final void sendCompressedPages(PrintData.LinePage[] pages, int maxCompress, boolean isDiff) {
        byte[] sendBytes;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        List<PressBean> list = new ArrayList<>();
        // totalSize counts bytes in the open batch and totalCount counts its packets; both restart
        // with the line that opens the next batch.
        int totalSize = 0;
        int totalCount = 0;

        try {
            for (int i = 0; i < pages.length; i++) {
                for (int j = 0; j < pages[i].lines.length; j++) {
                    PrintData.LineData lineData = pages[i].lines[j];
                    // Example with maxCompress 1000 and lines of 400, 400 and 300 bytes: the first
                    // two make 800, the third would make 1100, so the 800-byte batch is closed and
                    // a new one starts holding the 300 bytes.
                    if (lineData.data.length + totalSize > maxCompress) {
                        PressBean bean = new PressBean();
                        bean.data = bos.toByteArray();
                        bean.number = totalCount;
                        list.add(bean);

                        bos = new ByteArrayOutputStream();
                        bos.write(lineData.data);
                        totalCount = isDiff ? BitmapFrameEncoder.parseFrameIndex(lineData.data) : 1;
                        totalSize = lineData.data.length;
                        continue;
                    }

                    bos.write(lineData.data);
                    if (isDiff) {
                        totalCount += BitmapFrameEncoder.parseFrameIndex(lineData.data);
                    } else {
                        totalCount = totalCount + 1;
                    }
                    totalSize += lineData.data.length;
                }

                // Batches are not closed at page boundaries; only after the last page is the
                // remainder flushed, and an empty remainder is dropped, so an empty pages array
                // produces no batches.
                if (i == pages.length - 1) {
                    PressBean bean = new PressBean();
                    bean.data = bos.toByteArray();
                    bean.number = totalCount;
                    if (bean.data.length > 0) {
                        list.add(bean);
                    }
                }
            }
            bos.close();
        } catch (IOException e) {

        }


        for (int batchIndex = 0; batchIndex < list.size(); batchIndex++) {
            // 进行lzo压缩
            byte[] compress = Minilzo.compress(list.get(batchIndex).data, list.get(batchIndex).data.length);

            readyToSend = false;
            // waitForSpace returns true only on cancellation; breaking here skips all remaining
            // batches.
            if (waitForSpace(list.get(batchIndex).number) || isCancelled()) {
                break;
            }

            // Cancellation is checked again after the pause, because a pause can end by the job
            // being cancelled.
            waitWhilePaused();
            if (isCancelled()) {
                return;
            }

            // batchIndex is what receiveResponse compares against the echoed bytes to pick
            // up this batch's status.
            byte[] data = DataSend.getCompressCommand(compress, batchIndex);

            int dataLen = data.length;

            // The buffer is nine bytes longer than the command and ByteBuffer.allocate zero-fills
            // it, so the whole array, trailing zeros included, goes out on every write.
            ByteBuffer sendData = ByteBuffer.allocate(dataLen + 6 + 3);
            sendData.put(data);
            sendBytes = sendData.array();

            // The lock is held across the write and the whole response polling, so no other sender
            // using sendDataLock can interleave bytes between a batch and its acknowledgement.
            synchronized (DataSend.sendDataLock) {

                // At most ten writes of this batch: a status of 2 rewrites at once, and fifty
                // polls without a decisive status also fall through to another write; once the
                // attempts run out, the loop ends and the next batch follows.
                int retryCount = 10;
                retry:
                while (retryCount-- > 0) {
                    try {
                        if (writeDelay == 0) {
                            outputStream.write(sendBytes);
                            PrintLogger.info(TAG, "sendPress", ByteUtil.toHexLog(sendBytes));
                        } else {
                            if (writeChunkSize == 0) {
                                writeChunkSize = 200;// byte
                            }
                            // Example with 450 bytes and a chunk size of 200: ceil(2.25) gives 3
                            // writes covering 0-200, 200-400 and 400-450, each followed by a
                            // writeDelay sleep.
                            int length = (int) Math.ceil((float) sendBytes.length / writeChunkSize);
                            for (int i = 0; i < length; i++) {
                                int start = i * writeChunkSize;
                                int end = (i + 1) * writeChunkSize;
                                if (end > sendBytes.length) {
                                    end = sendBytes.length;
                                }
                                byte[] chunk = Arrays.copyOfRange(sendBytes, start, end);
                                PrintLogger.debug("DataSend", "writeData", "start:"
                                        + start + "  end:" + end + "    sendData. length:"
                                        + data.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(chunk)));
                                outputStream.write(chunk);
                                SystemClock.sleep(writeDelay);
                            }
                        }
                    } catch (IOException ignored) {
                    }

                    // 1: accepted, 2: resend, -1: abort, otherwise poll again
                    for (int i = 0; i < 50; i++) {
                        // isWait is true, so receiveResponse does not end this wait on
                        // cancellation; needWaitResponse is true, so a pushed reply is read first
                        // and a query is sent only if none arrives.
                        int ret = receiveResponse(true, batchIndex, true, true);
                        if (ret == 0) {
                            SystemClock.sleep(10);
                        }
                        if (ret == 1) {
                            break retry;
                        }
                        if (ret == 2) {
                            continue retry;
                        }
                        if (ret == -1) {
                            return;
                        }
                    }
                }
            }

            // Makes the next waitForSpace query the printer instead of trusting the current
            // sparePacket.
            sendReady = false;
        }
    }

    /**
     * Treats the job as cancelled when printState is 0, 3 or 4, or when no quantity remains; any
     * other state with pages left continues.
     */
    public final boolean isCancelled() {
        if (printState.get() != 0 && printState.get() != 3 && printState.get() != 4 && totalQuantity != 0) {
            return false;
        }
        PrintLogger.debug(TAG, "isCancel", "state： " + printState.get() + "  totalQuantity:" + totalQuantity);
        return true;
    }

    /**
     * Each pass sleeps about 105 ms. The loop never queries the printer itself, so it ends only
     * when another thread changes pauseStatus (from reply byte 14), printState or totalQuantity.
     */
    public final void waitWhilePaused() {
        while (pauseStatus == 2 && printState.get() == 2 && totalQuantity != 0) {
            try {
                Thread.sleep(100);
                synchronized (jobLock) {
                    jobLock.wait(5);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PrintLogger.debug(TAG, "sendPrintData", "暂停等待中： " + printState.get());
        }
    }

    /**
     * Returns true only when the job is cancelled while waiting, and false once there is room. If
     * noDataSent is already true on entry, the flag is cleared and false is returned without
     * checking sparePacket.
     */
    public final boolean waitForSpace(int needPacket) {
        while (true) {
            try {
                while (!noDataSent) {
                    if (isCancelled()) {
                        return true;
                    }

                    PrintLogger.debug(TAG, "sendPrintData", "剩余空间 " + sparePacket + "    needPacket:" + needPacket);

                    // While sendReady is set, sparePacket was just refreshed by sendPageData, so
                    // no second query is needed.
                    if (sendReady && sparePacket >= needPacket) {
                        return false;
                    }

                    // In compressed mode this reaches receiveResponse, which rewrites sparePacket
                    // from reply bytes 11-12 before the second check.
                    checkPrintProgress(true);

                    if (sparePacket >= needPacket) {
                        return false;
                    }
                    PrintLogger.debug(TAG, "sendPrintData", "空间不足 " + sparePacket);
                    // Backs off about 155 ms between queries; the short jobLock wait lets a notify
                    // on that lock cut the pause shorter.
                    Thread.sleep(100);
                    synchronized (jobLock) {
                        jobLock.wait(5);
                    }
                    Thread.sleep(50);
                }
                noDataSent = false;
                return false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object generatePageData(String content, String type, int dataSpliteSize) {
        // The parent builds the page, and onPageCreated then attaches diff pages to it when it
        // matches the previous page.
        PrintData pageData = (PrintData) super.generatePageData(content, type, dataSpliteSize);
        onPageCreated(pageData);
        return pageData;
    }

    @Override
    public void processWaitPage() {
        // Uncompressed mode keeps the parent's handling; the code below parses the compressed-mode
        // reply layout.
        if (config.maxCompress == 0) {
            super.processWaitPage();
        } else {
            if (pagePrintTask == null) {
                return;
            }
            synchronized (DataSend.sendDataLock) {
                // Queries the printer with batch 0; the reply's page count is compared with
                // lastPage to report pages finished while waiting.
                byte[] bytes = DataSend.printCompressWaitPageNumber(outputStream, inputStream, 0);
                int index = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.RESPONSE_MARKER);
                if (index != -1) {
                    try {
                        // Reads beyond this guard can still run past the buffer; they throw
                        // IndexOutOfBoundsException, which the catch below swallows, so that reply
                        // is dropped.
                        if (bytes.length < index + 6) {
                            return;
                        }
                        // The page number is big-endian in bytes 7 and 8; for example 0x01, 0x05
                        // gives 256 + 5 = 261.
                        int page = (bytes[index + 7] << 8) + ByteUtil.byte2int(bytes[index + 8]);
                        byte length = bytes[index + 3];
                        // Both trailer bytes at length + 5 and length + 6 must equal -86, or the
                        // reply is treated as incomplete and ignored.
                        if (bytes[index + length + 5] != -86 || bytes[index + length + 6] != -86) {
                            return;
                        }

                        if (page == lastPage) {
                            return;
                        }

                        PrintLogger.info(TAG, "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage
                                + " byte：" + ByteUtil.toHexLog(bytes));

                        // Example: lastPage 3 and page 5 give two advances and lower totalQuantity
                        // by 2; a smaller page number gives a negative count, so nothing advances,
                        // but lastPage is still updated.
                        int pageCount = page - lastPage;
                        lastPage = page;

                        PrintLogger.info(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);

                        for (int i = 0; i < pageCount; i++) {
                            pagePrintTask.advance();
                            totalQuantity--;
                            PrintLogger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            SystemClock.sleep(10);

                            HashMap<String, Object> item = new HashMap<>();
                            item.put("time", 0);
                            // In this reply the RFID length sits at byte 12 and its data starts at
                            // byte 13; for a length of 4 that is bytes 13-16, and the buffer must
                            // be longer than index + 17.
                            if (hasSuperRfid() && length > 11) {
                                byte rfidLength = bytes[index + 12];
                                if (rfidLength > 0 && bytes.length > index + 13 + rfidLength) {
                                    byte[] rfidBytes = Arrays.copyOfRange(bytes, index + 13, index + 13 + rfidLength);
                                    String rfids = ByteUtil.convertRFIDBytesToString(rfidBytes);
                                    PrintLogger.info(TAG, "waitProgress", "   rfids:" + rfids);
                                    if (!TextUtils.isEmpty(rfids)) {
                                        item.put("rfid", rfids);
                                        item.put("carbonUsed", ((PrintData) pagePrintTask.data).heightMm);
                                    }
                                }
                            }
                            // Lets the mode-specific parser add the print time to the same
                            // progress item before it is reported.
                            onPageReceived(item, bytes, index, length);

                            notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), item);
                            if (isSpecialModel()) {
                                PrintData printData = (PrintData) pagePrintTask.data;
                                int rotate = printData.rotation;
                                // For pages rotated 90 or 270 degrees the printed length along the
                                // ribbon is the page width, otherwise it is the height.
                                notifyRibbonUsed((rotate == 90 || rotate == 270) ? printData.widthMm : printData.heightMm);
                            }
                            // A finished task is removed, and the first pending task, if any,
                            // becomes the current one for the next advance.
                            if (pagePrintTask.isFinished()) {
                                pendingTasks.remove(pagePrintTask);
                                if (pendingTasks.size() > 0) {
                                    pagePrintTask = pendingTasks.get(0);
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public synchronized boolean checkPrintProgress(boolean alwaysCheck) {
        if (config.maxCompress == 0) {
            super.checkPrintProgress(alwaysCheck);
        } else {
            receiveResponse(true, 0, false, false);
        }
        return true;
    }

    /**
     * Returns 1 or 2 from the status byte only when the echoed batch matches batchIndex. Returns -1 on
     * cancel (when not waiting), a printer error, or five empty replies. Otherwise returns 0.
     * Throws once timeoutCount exceeds maxTimeoutCount.
     */
    public synchronized int receiveResponse(boolean alwaysCheck, int batchIndex, boolean isWait, boolean needWaitResponse) {
        // Only pollers that are not waiting for an acknowledgement stop early on cancellation;
        // sendCompressedPages passes isWait true.
        if (!isWait) {
            if (isCancelled()) {
                return -1;
            }
        }

        PrintLogger.debug(TAG, "waitProgress", "开始发送数据a3");

        byte[] response = null;

        if (needWaitResponse) {
            try {
                // All bytes available after waitResponse signals data are taken as one reply; any
                // exception is swallowed and leaves response null, so the query below is used.
                if (DataSend.waitResponse(inputStream)) {
                    response = new byte[inputStream.available()];
                    inputStream.read(response);
                    PrintLogger.debug("DataSend", "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(response)));
                }
            } catch (Exception e) {

            }
        }

        int status = 0;

        if (response == null) {
            // No pushed reply was read, so a query for batchIndex is sent instead.
            response = DataSend.printCompressWaitPageNumber(outputStream, inputStream, batchIndex);
        }

        // No reply even to the query is treated as a lost connection: the global aborted flag is
        // set and error 5632 is reported.
        if (response == null) {
            PrintConstants.aborted = true;
            handlePrinterError(new JCPrinter.PrinterException(5632));
            return -1;
        } else if (Arrays.equals(response, new byte[response.length])) {
            emptyCount++;
            PrintLogger.debug(TAG, "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrintConstants.aborted = true;
                handlePrinterError(new JCPrinter.PrinterException(5632));
                return -1;
            }
        } else {
            emptyCount = 0;
        }

        if (!isWait) {
            if (isCancelled()) {
                return -1;
            }
        }

        int index = DataResloveUtil.getByteIndexOf(response, PrintConstants.RESPONSE_MARKER);
        if (index != -1) {
            try {
                // The first three marker bytes are checked again here, so a match that fails them
                // skips straight to the batch echo check.
                if (response[index] == 0x55
                        && response[index + 1] == 0x55 && response[index + 2] == (byte) 0x88) {
                    byte length = response[index + 3];
                    // The reply is checked for its two trailer bytes at length + 5 and length + 6
                    // past the marker.
                    // If they are missing, the packet is treated as incomplete: it counts toward
                    // the timeout while printing, and 0 is returned so the caller polls again.
                    if (response[index + length + 5] != -86 || response[index + length + 6] != -86) {
                        PrintLogger.debug(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(response));
                        if (printState.get() == 1 && alwaysCheck) {
                            timeoutCount++;
                        }
                        return 0;
                    }

                    // sparePacket is read big-endian from bytes 11 and 12; for example 0x00, 0x20
                    // gives 32.
                    if (response.length >= index + 8) {
                        sparePacket = ByteUtil.byte2int(response[index + 11]) << 8;
                        sparePacket += ByteUtil.byte2int(response[index + 12]);
                        PrintLogger.debug(TAG, "waitProgress", "sparePacket is " + sparePacket);
                    }

                    if (response.length >= index + 6) {
                        int page = (response[index + 7] << 8) + ByteUtil.byte2int(response[index + 8]);
                        // A change of batch number in byte 9 counts as progress and resets
                        // timeoutCount, the same as a change of page below.
                        int batch = ByteUtil.byte2int(response[index + 9]);
                        if (batch != lastBatch) {
                            lastBatch = batch;
                            timeoutCount = 0;
                        }

                        if (page != lastPage) {
                            timeoutCount = 0;
                            PrintLogger.info(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage
                                    + " byte：" + ByteUtil.toHexLog(response));

                            // Each new page advances pagePrintTask once and lowers totalQuantity;
                            // for example lastPage 7 and page 9 advance twice.
                            int pageCount = page - lastPage;
                            lastPage = page;

                            PrintLogger.info(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {
                                for (int i = 0; i < pageCount; i++) {
                                    pagePrintTask.advance();
                                    totalQuantity--;
                                    PrintLogger.info(TAG, "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);

                                    HashMap<String, Object> item = new HashMap<>();
                                    item.put("time", 0);
                                    if (hasSuperRfid() && length > 11) {
                                        // In the query reply the RFID length is at byte 15 and its
                                        // data starts at byte 17, two bytes later than in
                                        // processWaitPage's layout.
                                        byte rfidLength = response[index + 15];
                                        if (rfidLength > 0 && response.length > index + 17 + rfidLength) {
                                            byte[] rfidBytes = Arrays.copyOfRange(response, index + 17, index + 17 + rfidLength);
                                            String rfids = ByteUtil.convertRFIDBytesToString(rfidBytes);
                                            PrintLogger.info(TAG, "waitProgress", "   rfids:" + rfids);
                                            if (!TextUtils.isEmpty(rfids)) {
                                                item.put("rfid", rfids);
                                                item.put("carbonUsed", ((PrintData) pagePrintTask.data).heightMm);
                                            }
                                        }
                                    }
                                    onPageReceived(item, response, index, length);

                                    notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), item);
                                    if (isSpecialModel()) {
                                        PrintData printData = (PrintData) pagePrintTask.data;
                                        int rotate = printData.rotation;
                                        notifyRibbonUsed((rotate == 90 || rotate == 270) ? printData.widthMm : printData.heightMm);
                                    }
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            // With no pending task left, the current task is
                                            // cleared inside jobLock and the list is checked once
                                            // more, so a task present by then becomes current.
                                            synchronized (jobLock) {
                                                pagePrintTask = null;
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

                    // pauseStatus comes from byte 14; a value of 2 keeps waitWhilePaused blocking.
                    if (response.length >= index + 14) {
                        pauseStatus = response[index + 14];
                    }

                    // A positive byte 13 is a printer error; its code is shifted into the high
                    // byte, so 0x03 becomes 768, and -1 ends any wait.
                    if (response.length >= index + 13 && response[index + 13] > 0x00) {
                        handlePrinterError(new JCPrinter.PrinterException(response[index + 13] << 8));
                        return -1;
                    }
                }
                // Example: batchIndex 300 gives high 1 and low 44, which must match bytes 4 and 5.
                byte batchHigh = (byte) (batchIndex / 256);
                byte batchLow = (byte) (batchIndex % 256);

                // The status is taken only when bytes 4-5 echo batchIndex as high and low bytes. For
                // batchIndex = 300 that is 0x01, 0x2C.
                if (response[index + 4] == batchHigh && response[index + 5] == batchLow) {
                    // The status byte is returned as is; callers act on 1 and 2, and any other
                    // value means poll again.
                    status = response[index + 6];
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        // A second marker is scanned across the whole reply; 0x55 0x55 0xDB carries an error code
        // at byte 4, reported with the same high-byte shift and ending with -1.
        index = DataResloveUtil.getByteIndexOf(response, PrintConstants.ERROR_MARKER);
        if (index != -1) {
            if (response.length > index + 4) {
                if (response[index] == 0x55 && response[index + 1] == 0x55) {
                    if (response[index + 2] == (byte) 0xDB) {
                        handlePrinterError(new JCPrinter.PrinterException(response[index + 4] << 8));
                        return -1;
                    }
                }
            }
        }

        // Every call without page or batch progress while printState is 1 and alwaysCheck is set
        // counts up; with maxTimeoutCount 100, the 101st such call in a row throws 5644.
        if (printState.get() == 1 && alwaysCheck) {
            timeoutCount++;
        }
        if (timeoutCount > maxTimeoutCount) {
            PrintLogger.debug(TAG, "waitProgressAlways", "超时抛出异常：");
            PrintConstants.aborted = true;
            throw new JCPrinter.PrinterException(5644);
        }
        PrintLogger.info(TAG, "sendCompressData", "retryStatus:" + status);
        return status;
    }

    @Override
    public void onPageCreated(PrintData data) {
        PrintLogger.info(TAG, "diffData", "partSupport:" + config.partSupport.charAt(0) + " comparePageData " + lastPageData
                + "   maxPacket:" + maxPacket + "  datas.height:" + data.height);
        if (config.partSupport.charAt(0) == '1' && lastPageData != null
                && data.height < maxPacket && data.width == lastPageData.width
                && data.height == lastPageData.height) {

            data.diffPages = BitmapFrameEncoder.buildDiffPages(data, lastPageData, colorMode, getMaxWidth(),
                    maxPacket, packetSize);
            PrintLogger.info(TAG, "diffData", "diffData.size():" + data.diffPages.length);
        }
        lastPageData = data;
    }

    /**
     * Concatenates all lines of one packet, writes them whole or in writeDelay chunks, and returns
     * sendPacketWithResend's result for dataRemain; sendPageData treats a return of 1 as the
     * packet accepted. Both callers hold sendDataLock around it.
     */
    public final int sendPacket(PrintData.LinePage item, int dataRemain) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] sendData;

        for (int i = 0; i < item.lines.length; i++) {
            PrintData.LineData lineData = item.lines[i];
            bos.write(lineData.data);
        }
        PrintLogger.debug(TAG, "sendPrintData", "生成包数据后： ");

        sendData = bos.toByteArray();
        PrintLogger.debug("DataSend", "writeData", "    allData length:"
                + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
        bos.close();

        if (writeDelay == 0) {
            outputStream.write(sendData);
        } else {
            if (writeChunkSize == 0) {
                writeChunkSize = 200;// byte
            }
            int length = (int) Math.ceil((float) sendData.length / writeChunkSize);
            for (int i = 0; i < length; i++) {
                int start = i * writeChunkSize;
                int end = (i + 1) * writeChunkSize;
                if (end > sendData.length) {
                    end = sendData.length;
                }
                byte[] data = Arrays.copyOfRange(sendData, start, end);
                PrintLogger.debug("DataSend", "writeData", "start:"
                        + start + "  end:" + end + "    sendData. length:"
                        + data.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(data)));
                outputStream.write(data);
                SystemClock.sleep(writeDelay);
            }
        }

        return sendPacketWithResend(dataRemain, sendData);
    }

    @Override
    public void onPageReceived(HashMap item, byte[] bytes, int index, int length) {
        if (config.maxCompress == 0) {
            if (length > 8) {
                try {
                    int lengthTime = bytes[index + 12];
                    if (length > 9 + lengthTime && bytes.length > index + 13 + lengthTime) {
                        item.put("time", bytes[index + 13 + lengthTime]);
                        PrintLogger.debug(TAG, "resolveTime", "时间：" + bytes[index + 13 + lengthTime]);
                    }
                } catch (Exception e) {
                    PrintLogger.debug(TAG, "resolveTime", "未解析到时间");
                }
            }
        } else if (length > 11) {
            try {
                int lengthTime = bytes[index + 15];
                if (length > 12 + lengthTime && bytes.length > index + 16 + lengthTime) {
                    item.put("time", bytes[index + 16 + lengthTime]);
                    PrintLogger.debug(TAG, "resolveTime", "时间：" + bytes[index + 16 + lengthTime]);
                }
            } catch (Exception e) {
                PrintLogger.debug(TAG, "resolveTime", "未解析到时间");
            }
        }
    }

    @Override
    public void sendPageSize(ProgressTracker progressTracker) {
        PrintData pageData = (PrintData) progressTracker.data;
        int number = progressTracker.quantity;
        if (pageData.height >= maxPacket) {
            number = 1;
        }
        if (!noDataSent && pageData.height < maxPacket && pageData.status != -1
                && pageData.diffPages != null) {
            fullPageMode = false;
        } else {
            fullPageMode = true;
        }
        synchronized (DataSend.sendDataLock) {
            SendPageSizeBean bean = new SendPageSizeBean(pageData.height, pageData.width, number, 0,
                    (config != null && !TextUtils.isEmpty(config.slicer)
                            && config.slicer.charAt(0) == '1' && pageData.autoCut),
                    pageData.printMode, fullPageMode, fullPageMode ? 0 : pageData.status);

            if (DataSend.sendPageSize(bean, outputStream, inputStream,
                    callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    @Override
    public void sendPageData(PrintData data) {
        // Refreshes sparePacket first, so that with sendReady set the following waitForSpace(1)
        // can return on that fresh value without another query.
        checkPrintProgress(true);
        sendReady = true;
        waitForSpace(1);
        waitWhilePaused();
        if (isCancelled()) {
            return;
        }
        if (!fullPageMode) {
            try {
                if (config.maxCompress > 0) {
                    sendCompressedPages(data.diffPages, config.maxCompress, true);
                } else {
                    PrintData.LinePage[] diffPages = data.diffPages;
                    // diffSize is the running total of lines sent so far and is passed as
                    // dataRemain; line counts of 10 and 12 give 10, then 22.
                    int diffSize = 0;
                    for (PrintData.LinePage diffPage : diffPages) {
                        diffSize += diffPage.lineCount;

                        PrintLogger.debug(TAG, "sendPrintData", "diffSize is " + diffSize);

                        readyToSend = false;
                        if (waitForSpace(diffPage.lineCount) || isCancelled()) {
                            break;
                        }
                        waitWhilePaused();
                        if (isCancelled()) {
                            return;
                        }

                        synchronized (DataSend.sendDataLock) {
                            sendPacket(diffPage, diffSize);
                        }

                        sendReady = false;
                    }
                }
            } catch (IOException e1) {
            }
        } else {
            if (config.maxCompress > 0) {
                sendCompressedPages(data.pages, config.maxCompress, false);
            } else {
                // Example with height 250 and packetSize 100: packet 1 reports 100, leaving remain
                // 150; packet 2 reports 200, leaving 50; packet 3 has remain below packetSize and
                // reports the full height of 250.
                int remain = data.height;
                PrintLogger.debug(TAG, "sendPrintData", "pageHeight is " + remain);
                PrintData.LinePage[] pages = data.pages;
                int packetNumber = 1;
                for (PrintData.LinePage page : pages) {
                    readyToSend = false;
                    waitForSpace(page.lines.length);
                    waitWhilePaused();
                    if (isCancelled()) {
                        return;
                    }

                    synchronized (DataSend.sendDataLock) {
                        try {
                            PrintLogger.debug(TAG, "sendPrintData", "生成包数据前： ");
                            int dataRemain;
                            if (remain < packetSize) {
                                dataRemain = data.height;
                            } else {
                                dataRemain = packetSize * packetNumber;
                            }

                            int ret = sendPacket(page, dataRemain);
                            // Only an accepted packet (1) lowers remain by packetSize; for any
                            // other result remain stays as it was, so the next dataRemain still
                            // comes from packetNumber.
                            ret = ret != 1 ? 0 : packetSize;
                            sparePacket -= packetSize;
                            PrintLogger.debug(TAG, "sendPrintData", "sparePacket is " + sparePacket + " packetsize:"
                                    + packetSize + "   maxPacket:" + maxPacket);
                            remain -= ret;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    packetNumber++;
                    sendReady = false;
                }
            }
        }
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // Cleared before the parent starts the job, so the job's first page is always sent whole.
        lastPageData = null;
        super.startJob(callback, inputStream, outputStream);
    }
}
