/*
 * Drives one printer model's print job over the SDK's stream protocol. sendPageTask sends a page
 * as page-start, size, optional RFID, bitmap data and end-page commands. checkPrintProgress polls
 * the printer's page counter and turns each counter step into progress, ribbon and RFID callbacks,
 * counting timeouts and raising printer errors. Both sides check the shared printState and take
 * jobLock around the pending-task queue. pagePrintTask is the task whose pages are being counted;
 * when it finishes it is replaced by the next pending task. processWaitPage repeats the counter
 * parsing under DataSend.sendDataLock and does nothing unless a task is current.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * B32V3打印机打印任务
 */
public class B32V3PrintTask extends PrinterTask {

    /**
     * Shared instance, created lazily by getInstance.
     */
    public static B32V3PrintTask instance;

    /**
     * Checks for null a second time inside the class lock, so two threads racing on the first call
     * still end up with one object.
     */
    public static B32V3PrintTask getInstance() {
        if (instance == null) {
            synchronized (B32V3PrintTask.class) {
                if (instance == null) {
                    instance = new B32V3PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the RFID bytes for the current page; only sendPageTask calls it, and only for printer
     * models 2050 and 2052 when the page carries RFID data.
     */
    public final void writeRfid(byte[] rfid) {
        PrintLog.debug("B32V3PrintTask", "sendWriteRFID", ByteUtil.toHexLog(rfid));
        try {
            // A result of -3 becomes error 5120 and 0 logs success and returns; any other result,
            // or an IOException, falls through to the fail log without throwing.
            int writeResult = DataSend.sendWriteRFID(rfid, outputStream, inputStream, this.callback);
            if (writeResult == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (writeResult == 0) {
                PrintLog.debug("B32V3PrintTask", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException e) {
        }
        PrintLog.debug("B32V3PrintTask", "sendWriteRFID", "fail");
    }

    /**
     * Only paper type 2 gives a non-zero scale, so any other type yields a zero margin.
     */
    public double getScale(int paperType) {
        if (paperType == 2) {
            return 1.0;
        }
        return 0;
    }

    @Override
    public float getDpiScale() {
        return 11.81f;
    }

    /**
     * calcMarginPixels passes this value to BitmapFileUtils.getTrimming as the width limit when it
     * works out how much to trim.
     */
    @Override
    public int getMaxWidth() {
        return 864;
    }

    @Override
    public int[] calcMarginPixels(int paperType, int rotation, double bitmapWidth, double bitmapHeight) {
        // Trimming depends on rotation and the bitmap size, with both sizes cast to int so
        // fractions are dropped; trimming is taken from both sides.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) bitmapWidth, (int) bitmapHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            // The first and third values come from getScale(paperType). The second and fourth are the
            // trim amount, or 0 when the trim is not positive.
            return new int[]{mm2Pix(this.getScale(paperType)), trimming, mm2Pix(this.getScale(paperType)), trimming};
        } else {
            return new int[]{mm2Pix(this.getScale(paperType)), 0, mm2Pix(this.getScale(paperType)), 0};
        }
    }

    @Override
    public void sendPageTask(ProgressTracker pagePrintTask) {
        // Enables the ribbon-used callback that the progress loops send for each printed page.
        pageCallbackEnabled = true;
        synchronized (jobLock) {
            PrintLog.debug("B32V3PrintTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 end the page without sending anything, so no commands go out for a
            // job in those states.
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4
            ) {
                PrintLog.debug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            // Page start, then page size, then the optional RFID write must keep this order under
            // jobLock.
            sendPageStart();
            sendPageSize(pagePrintTask);
            if (pagePrintTask.rfidData != null && pagePrintTask.rfidData.length > 0) {
                if (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel) {
                    writeRfid(pagePrintTask.rfidData);
                }
            }
        }
        // Bitmap data is sent outside jobLock, so the state may change meanwhile; it is checked
        // again before the end-page command.
        sendPageData((PrintData) pagePrintTask.data);
        synchronized (jobLock) {
            if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4
            ) {
                PrintLog.debug("B32V3PrintTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    @Override
    public void onPageReceived(HashMap map, byte[] data, int index, int packetLength) {

    }

    @Override
    public synchronized boolean checkPrintProgress(boolean recordTimeout) {
        // In states 0, 3 or 4 the method returns true at once without polling the printer.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4) {
            return true;
        }
        PrintLog.debug("B32V3PrintTask", "waitProgress", "开始发送数据a3");
        byte[] data = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
        // A null reply marks communication as failed and reports error 5632 through
        // handleException.
        if (data == null) {
            PrinterConstants.communicationFailed = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else {
            // A reply of all zero bytes counts as empty; five empty replies in a row report 5632
            // and return true, and any non-empty reply resets the count.
            if (Arrays.equals(data, new byte[data.length])) {
                this.emptyCount++;
                PrintLog.debug("B32V3PrintTask", "waitProgress", "emptyCount:" + this.emptyCount);
                if (this.emptyCount >= 5) {
                    PrinterConstants.communicationFailed = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                this.emptyCount = 0;
            }
        }
        // If the state moved to 0, 3 or 4 during the poll, the reply is ignored and false is
        // returned.
        if (printState.get() == 0 || printState.get() == 3 || printState.get() == 4
        ) {
            return false;
        }
        int headerIndex = DataResloveUtil.getByteIndexOf(data, PrinterConstants.WAIT_PAGE_HEADER);

        if (headerIndex != -1) {
            try {
                // The packet must start with bytes 85, 85, -77 at the header index; byte 3 holds
                // the payload length used to find the closing pair.
                if (data[headerIndex] == 85 && data[headerIndex + 1] == 85 && data[headerIndex + 2] == -77) {
                    byte dataLength = data[headerIndex + 3];
                    // An incomplete packet ends this poll with false and, in state 1 with
                    // recordTimeout, still counts toward the timeout.
                    if (data[headerIndex + dataLength + 5] != -86 || data[headerIndex + dataLength + 6] != -86) {
                        PrintLog.debug("B32V3PrintTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(data));
                        if (printState.get() == 1 && recordTimeout) {
                            timeoutCount++;
                        }
                        return false;
                    }
                    if (data.length > headerIndex + 9) {
                        // sparePacket is read big-endian from bytes 8 and 9 as unsigned values,
                        // e.g. 0x01, 0x2C gives 256 + 44 = 300.
                        this.sparePacket = ByteUtil.byte2int(data[headerIndex + 8]) << 8;
                        this.sparePacket += ByteUtil.byte2int(data[headerIndex + 9]);
                        PrintLog.debug("B32V3PrintTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (data.length > headerIndex + 6) {
                        // The page counter is byte 4 shifted left 8 plus unsigned byte 5, e.g.
                        // 0x01, 0x02 gives 258.
                        int currentPage = data[headerIndex + 4] << 8;
                        currentPage = currentPage + ByteUtil.byte2int(data[headerIndex + 5]);
                        int currentBatch = ByteUtil.byte2int(data[headerIndex + 6]);
                        // A new batch number or a new page number both reset timeoutCount, so only
                        // polls with no progress move toward the timeout.
                        if (currentBatch != lastBatch) {
                            lastBatch = currentBatch;
                            timeoutCount = 0;
                        }
                        if (currentPage != lastPage) {
                            timeoutCount = 0;
                            PrintLog.info("B32V3PrintTask", "waitProgress", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                            // The counter step sets how many pages are advanced: lastPage 3 and
                            // currentPage 5 advance the task twice. If the step is zero or
                            // negative the loop does not run, though lastPage is still updated.
                            int pageNum = currentPage - lastPage;
                            lastPage = currentPage;
                            PrintLog.info("B32V3PrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {
                                // Each advanced page lowers totalQuantity by one and sends its own
                                // status map.
                                for (int i = 0; i < pageNum && pagePrintTask != null; i++) {
                                    pagePrintTask.advance();
                                    totalQuantity--;
                                    PrintLog.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> statusMap = new HashMap<>();
                                    statusMap.put("time", 0);
                                    if (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel) {
                                        // Byte 12 holds the RFID length and the RFID bytes follow
                                        // from byte 13; length 4 reads bytes 13 to 16 and needs
                                        // the packet to be longer than headerIndex + 17.
                                        byte rfidReadRfidLength = data[headerIndex+12];
                                        if (rfidReadRfidLength > 0 && data.length > headerIndex + 12 + 1 + rfidReadRfidLength) {
                                            byte[] rfids = Arrays.copyOfRange(data, headerIndex + 12 + 1, headerIndex + 12 + 1 + rfidReadRfidLength);
                                            String rfidString = ByteUtil.convertRFIDBytesToString(rfids);
                                            PrintLog.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfidString);
                                            if (!TextUtils.isEmpty(rfidString)) {
                                                statusMap.put("rfid", rfidString);
                                                // carbonUsed is always the page height, whatever the
                                                // rotation, unlike the ribbon length below.
                                                statusMap.put("carbonUsed", (((PrintData) pagePrintTask.data).heightMm));
                                            }
                                        }
                                    }
                                    // onPageReceived is empty here, so the status map reaches the
                                    // listener only through notifyProgressWithData.
                                    onPageReceived(statusMap,data,headerIndex,dataLength);
                                    notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), statusMap);

                                    if (pageCallbackEnabled) {
                                        // 旋转90或270度时使用另一边的长度
                                        notifyRibbonUsed((((PrintData) pagePrintTask.data).rotation == 90 || ((PrintData) pagePrintTask.data).rotation == 270) ? ((PrintData) pagePrintTask.data).widthMm : ((PrintData) pagePrintTask.data).heightMm);
                                    }

                                    // When the current task finishes, it is removed and the next
                                    // pending task, if any, becomes current.
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            // When the list looked empty, the current task is
                                            // cleared and the list is read again under jobLock, so
                                            // a task queued in the meantime becomes current.
                                            synchronized (jobLock) {
                                                if (pagePrintTask != null){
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
                    if (data.length > headerIndex + 11) {
                        // Byte 11, when present, is stored as the printer's pause status.
                        pauseStatus = data[headerIndex + 11];
                    }
                    if (data.length > headerIndex + 10) {
                        // A positive byte 10 is an error: it is shifted left 8 and passed through
                        // handlePrinterError, e.g. 10 becomes 2560, which is reported as 5120.
                        if (data[headerIndex + 10] > 0) {
                            handlePrinterError(new JCPrinter.PrinterException(data[headerIndex + 10] << 8));
                            return true;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {

            }
        }

        int index = DataResloveUtil.getByteIndexOf(data, PrinterConstants.PRINT_ERROR_HEADER);
        // A separate error packet starting 85, 85, -37 carries its code in byte 4, shifted left 8
        // and passed straight to handleException with no remapping.
        if (index != -1 && data.length > index + 4 && data[index] == 85 && data[index + 1] == 85 && data[index + 2] == -37) {
            handleException(new JCPrinter.PrinterException(data[index + 4] << 8));
            return true;
        }
        // A poll with no page change counts toward the timeout only in state 1 with recordTimeout set.
        // Once the count passes maxTimeoutCount, the poll throws 5644 rather than returning.
        if (printState.get() == 1 && recordTimeout) {
            timeoutCount++;
        }
        // timeoutCount is shared with the batch and page checks above, which reset it to 0
        // whenever the printer reports progress.
        if (timeoutCount > maxTimeoutCount) {
            PrintLog.debug("B32V3PrintTask", "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.communicationFailed = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public void handlePrinterError(JCPrinter.PrinterException ex) {
        // The codes are remapped in one pass through an else-if chain, so 4352 becomes 3840 and is
        // not then turned into 3072.
        if (ex.errorCode == 4352) {
            ex.errorCode = 3840;
        } else if (ex.errorCode == 3584) {
            ex.errorCode = 3328;
        } else if (ex.errorCode == 3840) {
            ex.errorCode = 3072;
        } else if (ex.errorCode == 2560) {
            ex.errorCode = 5120;
        }
        handleException(ex);
    }


    @Override
    public void processWaitPage() {

        // Without a current task there is nothing to advance, so the printer is not polled.
        if (pagePrintTask == null) {
            return;
        }

        // Holding DataSend.sendDataLock keeps this poll from mixing with other traffic on the same
        // streams.
        synchronized (DataSend.sendDataLock) {
            byte[] data = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
            int headerIndex = DataResloveUtil.getByteIndexOf(data, PrinterConstants.WAIT_PAGE_HEADER);
            if (headerIndex == -1) {
                return;
            }
            try {
                // Replies too short to hold the page counter bytes are ignored.
                if (data.length < headerIndex + 6) {
                    return;
                }

                int currentPage = data[headerIndex + 4] << 8;
                currentPage = currentPage + ByteUtil.byte2int(data[headerIndex + 5]);
                byte dataLength = data[headerIndex + 3];
                // Same closing-pair check as in checkPrintProgress; an incomplete packet is
                // dropped without counting a timeout.
                if (data[headerIndex + dataLength + 5] != -86 || data[headerIndex + dataLength + 6] != -86) {
                    return;
                }

                if (currentPage != lastPage) {
                    PrintLog.info("B32V3PrintTask", "pauseWaitPage", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                    int pageNum = currentPage - lastPage;
                    lastPage = currentPage;
                    PrintLog.info("B32V3PrintTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                    // Each counter step advances the task and sends the same progress, RFID and
                    // ribbon callbacks as checkPrintProgress, but timeoutCount is not touched.
                    for (int i = 0; i < pageNum; i++) {
                        pagePrintTask.advance();
                        totalQuantity--;
                        PrintLog.info("B32V3PrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                        SystemClock.sleep(10);
                        HashMap<String, Object> statusMap = new HashMap<>();
                        statusMap.put("time", 0);
                        if (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel) {
                            byte rfidReadRfidLength = data[headerIndex+12];
                            if (rfidReadRfidLength > 0 && data.length > headerIndex + 12 + 1 + rfidReadRfidLength) {
                                byte[] rfids = Arrays.copyOfRange(data, headerIndex + 12 + 1, headerIndex + 12 + 1 + rfidReadRfidLength);
                                String rfidString = ByteUtil.convertRFIDBytesToString(rfids);
                                PrintLog.info("B32V3PrintTask", "waitProgress", "   rfids:" + rfidString);
                                if (!TextUtils.isEmpty(rfidString)) {
                                    statusMap.put("rfid", rfidString);
                                    statusMap.put("carbonUsed", (((PrintData) pagePrintTask.data).heightMm));
                                }
                            }
                        }
                        onPageReceived(statusMap,data,headerIndex,dataLength);
                        notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), statusMap);

                        if (pageCallbackEnabled) {
                            // 旋转90或270度时使用另一边的长度
                            notifyRibbonUsed((((PrintData) pagePrintTask.data).rotation == 90 || ((PrintData) pagePrintTask.data).rotation == 270) ? ((PrintData) pagePrintTask.data).widthMm : ((PrintData) pagePrintTask.data).heightMm);
                        }

                        // When no other task is pending, the finished task stays in pagePrintTask.
                        if (pagePrintTask.isFinished()) {
                            pendingTasks.remove(pagePrintTask);
                            if (pendingTasks.size() > 0) {
                                pagePrintTask = pendingTasks.get(0);
                            }
                        }

                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

}
