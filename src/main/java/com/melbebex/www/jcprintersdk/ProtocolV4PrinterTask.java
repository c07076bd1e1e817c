/*
 * Runs a page-by-page print job over the printer's input and output streams and turns the
 * printer's progress replies into page advances, progress callbacks and errors. sendStartJob sends
 * the start instruction and sets printState to 1. For each page, sendPageTask sends the page size
 * and any RFID data, then the page data, then the end-of-page command. checkPrintProgress, and
 * processWaitPage in a reduced form, poll the printer, parse the page counter, advance
 * pagePrintTask and move on to the next entry of pendingTasks. setConfig sets the printer width,
 * cutting side and dots per mm that getMaxWidth, calcMarginPixels and getDpiScale return or use.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class ProtocolV4PrinterTask extends ImagePrintTask {
    /**
     * Width in pixels. setConfig replaces it with the configured printer width; getMaxWidth
     * returns it, and calcMarginPixels passes it to the trimming calculation.
     */
    public int printerWidth = 384;
    /**
     * setConfig sets this to 8 when printerDpi is below 300 and to 11.81 otherwise; getDpiScale
     * returns it.
     */
    public float dotsPerMm = 8f;
    /**
     * Selects which side or sides calcMarginPixels trims. setConfig maps printerPosition 1, 2 and
     * 3 to LEFT, BOTH_SIDES and RIGHT.
     */
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
    /**
     * Margin in pixels, used only when printType is 2. calcMarginPixels splits it in half between
     * the first and third entries.
     */
    public int labelMargin = 8;
    /**
     * Passed unchanged to the start instruction in sendStartJob.
     */
    public int startMode = 0;
    /**
     * Stays null until setConfig runs. While it is null, hasSuperRfid and isSpecialModel are false
     * and the auto-cut flag sent with the page size is false.
     */
    public ConfigBean config;

    public static ProtocolV4PrinterTask instance;

    /**
     * Creates the shared instance lazily, repeating the null check inside the class lock so that
     * threads racing the first call build a single object.
     */
    public static ProtocolV4PrinterTask getInstance() {
        if (instance == null) {
            synchronized (ProtocolV4PrinterTask.class) {
                if (instance == null) {
                    instance = new ProtocolV4PrinterTask();
                }
            }
        }
        return instance;
    }

    /**
     * Writes only when hasSuperRfid is true. A result of -3 throws 5120 and a result of 0 logs
     * success. Any other result, an IOException or a printer without super RFID just logs "fail"
     * and returns without throwing.
     */
    public final void sendRfidData(byte[] rfids) {
        PrintLogger.debug("ProtocolV4PrinterTask", "sendWriteRFID", ByteUtil.toHexLog(rfids));
        int result;
        try {
            if (hasSuperRfid()) {
                result = DataSend.sendWriteRFID(rfids, outputStream, inputStream, callback);
                if (result == -3) {
                    throw new JCPrinter.PrinterException(5120);
                } else if (result == 0) {
                    PrintLogger.debug("ProtocolV4PrinterTask", "sendWriteRFID", "success");
                    return;
                }
            }
        } catch (IOException e) {
        }
        PrintLogger.debug("ProtocolV4PrinterTask", "sendWriteRFID", "fail");
    }

    @Override
    public void sendPageTask(ProgressTracker progressTracker) {

        // readyToSend stays false for the whole page and becomes true only after the end-of-page
        // command has been sent.
        readyToSend = false;
        synchronized (jobLock) {

            PrintLogger.debug("ProtocolV4PrinterTask", "sendPageInfo", "获得printLock锁");
            // States 0, 3 and 4 end the page before anything is written.
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageSize(progressTracker);
            byte[] rfids = progressTracker.rfidData;
            if (rfids != null && rfids.length > 0) {
                sendRfidData(rfids);
            }
        }
        // The page data is sent outside jobLock. The state is checked again afterwards, so if the
        // job stopped meanwhile, no end-of-page command is sent and readyToSend stays false.
        sendPageData((PrintData) progressTracker.data);
        synchronized (jobLock) {
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug("ProtocolV4PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
            readyToSend = true;
        }
    }

    @Override
    public void sendPageSize(ProgressTracker progressTracker) {
        PrintData pageData = (PrintData) progressTracker.data;
        int slicer = 0;
        int copies;
        // A page at least as tall as maxPacket is sent with copies value 1. Otherwise the
        // tracker's count is sent in its place.
        if (pageData.height >= maxPacket) {
            copies = 0x01;
        } else {
            copies = progressTracker.quantity;
        }
        // Holding sendDataLock keeps this write from interleaving with the progress poll in
        // processWaitPage. The auto-cut flag is true only when config exists, config.slicer starts
        // with '1' and the page has autoCut set. Any nonzero result throws 5642.
        synchronized (DataSend.sendDataLock) {
            if (DataSend.sendPageSize(pageData.height, pageData.width, copies, slicer,
                    config != null && !TextUtils.isEmpty(config.slicer) && config.slicer.charAt(0) == '1' && pageData.autoCut,
                    outputStream, inputStream, callback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    public int getMargin(int printType) {
        // For example, with labelMargin 8, printType 2 gives 8 and every other type gives 0.
        return printType == 2 ? labelMargin : 0;
    }

    public void setMargin(int labelSpace) {
        this.labelMargin = labelSpace;
    }

    public void setStartMode(int startMode) {
        this.startMode = startMode;
    }

    /**
     * 开始打印
     */
    @Override
    public void sendStartJob() {

        // The start instruction is skipped when the state is already 1, so a second call sends
        // nothing. A nonzero result throws 2306 before the state is changed.
        if (printState.get() != 1) {
            if (DataSend.printStartInstructionSendV5(outputStream, inputStream, totalQuantity, colorMode, startMode) != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLogger.info("ProtocolV4PrinterTask", "sendPrintStart", "设置为PRINT_STATE_START");

        printState.set(1);
    }

    @Override
    public void processWaitPage() {
        // Does nothing without a current page task. The poll runs under sendDataLock so that it
        // does not interleave with page size writes.
        if (pagePrintTask == null) return;
        synchronized (DataSend.sendDataLock) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            int headIndex = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.PAGE_PROGRESS_HEAD);
            if (headIndex != -1) {
                try {
                    if (bytes.length >= headIndex + 6) {
                        // The page counter is big-endian at offsets 4 and 5 from the header. For
                        // example, 0x01 and 0x2C give 256 + 44 = 300.
                        int pageinfo = bytes[headIndex + 4];
                        int currentPage = (pageinfo << 8) + ByteUtil.byte2int(bytes[headIndex + 5]);
                        byte dataLen = bytes[headIndex + 3];
                        // Both trailer bytes must equal 0xAA; otherwise the whole reply is ignored
                        // and no page is advanced.
                        int crc = bytes[dataLen + 5];
                        int dataCrc = bytes[dataLen + 6];
                        if (crc != (byte) 0xAA || dataCrc != (byte) 0xAA) {
                            return;
                        }
                        if (currentPage != lastPage) {
                            PrintLogger.info("ProtocolV4PrinterTask", "pauseWaitPage", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                            // One pass per page the printer advanced since lastPage. If the
                            // counter went backwards, pageCount is negative and the loop does not run.
                            int pageCount = currentPage - lastPage;
                            lastPage = currentPage;
                            PrintLogger.info("ProtocolV4PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                            for (int i = 0; i < pageCount; i++) {
                                pagePrintTask.advance();
                                totalQuantity--;

                                PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                SystemClock.sleep(10);
                                HashMap<String, Object> result = new HashMap<>();
                                result.put("time", 0);
                                // RFID data is read only with super RFID and a data length above
                                // 8. The length is at offset 12 and the bytes start at offset 13.
                                // The decoded string is reported together with the page's
                                // heightMm.
                                if (hasSuperRfid() && dataLen > 8) {//rfid
                                    int rfidLen = bytes[headIndex + 12];
                                    if (rfidLen > 0 && bytes.length > headIndex + 13 + rfidLen) {
                                        String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(bytes, headIndex + 13, headIndex + 13 + rfidLen));
                                        PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "   rfids:" + rfids);
                                        if (!TextUtils.isEmpty(rfids)) {
                                            result.put("rfid", rfids);
                                            result.put("carbonUsed", ((PrintData) pagePrintTask.data).heightMm);//碳带用量
                                        }
                                    }
                                }

                                // onPageReceived receives the result map and the raw reply before
                                // notifyProgressWithData reports the page.
                                onPageReceived(result, bytes, headIndex, dataLen);
                                notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), result);

                                if (isSpecialModel()) {
                                    PrintData pageData = (PrintData) pagePrintTask.data;
                                    // Ribbon use is the page's widthMm when it is rotated 90 or
                                    // 270 degrees, and its heightMm otherwise.
                                    notifyRibbonUsed(pageData.rotation == 90 || pageData.rotation == 270 ? pageData.widthMm : pageData.heightMm);
                                }
                                // A finished task is removed and the first pending task takes its
                                // place. If none remain, pagePrintTask is left unchanged here,
                                // whereas checkPrintProgress clears it.
                                if (pagePrintTask.isFinished()) {
                                    pendingTasks.remove(pagePrintTask);
                                    if (pendingTasks.size() > 0) {
                                        pagePrintTask = pendingTasks.get(0);
                                    }

                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A reply too short for the offsets read above ends this poll without any
                    // change beyond the steps already done.
                    return;
                }

            }
        }
    }

    //special model , trigger the slip command.
    public boolean isSpecialModel() {
        // True only when config.printerModel's second character is '1'.
        return config != null && !TextUtils.isEmpty(config.printerModel) && config.printerModel.charAt(1) == '1';
    }

    public boolean hasSuperRfid() {
        // True only when config.superRfid starts with '1'.
        return config != null && !TextUtils.isEmpty(config.superRfid) && config.superRfid.charAt(0) == '1';
    }

    @Override
    public float getDpiScale() {
        return dotsPerMm;
    }

    @Override
    public synchronized boolean checkPrintProgress(boolean recordTimeout) {

        if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
            return true;
        }
        PrintLogger.debug("ProtocolV4PrinterTask", "waitProgress", "开始发送数据a3");

        byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (bytes == null) {
            PrintConstants.communicationError = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(bytes, new byte[bytes.length])) {
            emptyCount++;
            PrintLogger.debug("ProtocolV4PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrintConstants.communicationError = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }

        // The state is checked again after the poll. Here a stopped job returns false rather than
        // true.
        if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
            return false;
        }

        int headIndex = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.PAGE_PROGRESS_HEAD);
        if (headIndex != -1) {
            try {
                // The reply is parsed only when the header reads 0x55 0x55 0xB3.
                if (bytes[headIndex] == 0x55 && bytes[headIndex + 1] == 0x55 && (bytes[headIndex + 2] & 0xFF) == 0xB3) {
                    byte dataLen = bytes[headIndex + 3];
                    int crc = bytes[dataLen + 5];
                    int dataCrc = bytes[dataLen + 6];
                    if (crc != (byte) 0xAA || dataCrc != (byte) 0xAA) {
                        PrintLogger.debug("ProtocolV4PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(bytes));

                        // A reply whose trailer bytes are not both 0xAA counts toward the timeout
                        // only while printing with recordTimeout set.
                        if (printState.get() == 1 && recordTimeout) {
                            timeoutCount++;
                        }
                        return false;
                    }
                    if (bytes.length >= headIndex + 8) {
                        // Unsigned big-endian value from offsets 8 and 9, e.g. 0x00 and 0x40 give
                        // 64.
                        sparePacket = ByteUtil.byte2int(bytes[headIndex + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(bytes[headIndex + 9]);
                        PrintLogger.debug("ProtocolV4PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    if (bytes.length >= headIndex + 6) {

                        int pageinfo = bytes[headIndex + 4];
                        int currentPage = (pageinfo << 8) + ByteUtil.byte2int(bytes[headIndex + 5]);
                        // A change of batch resets timeoutCount just as a change of page does, so
                        // only polls that show no movement build toward the timeout.
                        int currentBatch = ByteUtil.byte2int(bytes[headIndex + 6]);
                        if (currentBatch != lastBatch) {
                            lastBatch = currentBatch;
                            timeoutCount = 0;
                        }
                        if (currentPage != lastPage) {
                            timeoutCount = 0;
                            PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "page:" + currentPage + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                            int pageCount = currentPage - lastPage;
                            lastPage = currentPage;
                            PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (pagePrintTask != null) {
                                for (int i = 0; i < pageCount; i++) {
                                    pagePrintTask.advance();
                                    // totalQuantity drops by one for each advanced page, e.g. a
                                    // jump from 3 to 5 lowers it by 2.
                                    totalQuantity--;

                                    PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> result = new HashMap<>();
                                    result.put("time", 0);
                                    if (hasSuperRfid() && dataLen > 8) {//rfid
                                        int rfidLen = bytes[headIndex + 12];
                                        if (rfidLen > 0 && bytes.length > headIndex + 13 + rfidLen) {
                                            String rfids = ByteUtil.convertRFIDBytesToString(Arrays.copyOfRange(bytes, headIndex + 13, headIndex + 13 + rfidLen));
                                            PrintLogger.info("ProtocolV4PrinterTask", "waitProgress", "   rfids:" + rfids);
                                            if (!TextUtils.isEmpty(rfids)) {
                                                result.put("rfid", rfids);
                                                result.put("carbonUsed", ((PrintData) pagePrintTask.data).heightMm);//碳带用量
                                            }
                                        }
                                    }

                                    onPageReceived(result, bytes, headIndex, dataLen);
                                    notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), result);

                                    if (isSpecialModel()) {
                                        PrintData pageData = (PrintData) pagePrintTask.data;
                                        notifyRibbonUsed(pageData.rotation == 90 || pageData.rotation == 270 ? pageData.widthMm : pageData.heightMm);
                                    }
                                    if (pagePrintTask.isFinished()) {
                                        pendingTasks.remove(pagePrintTask);
                                        if (pendingTasks.size() > 0) {
                                            pagePrintTask = pendingTasks.get(0);
                                        } else {
                                            // With no tasks left, the current task is cleared
                                            // under jobLock, and pendingTasks is read again inside
                                            // the lock so that a task queued meanwhile becomes
                                            // current.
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

                    if (bytes.length >= headIndex + 11) {
                        //暂停检测
                        pauseStatus = bytes[headIndex + 11];
                    }
                    // A positive error byte at offset 10 is shifted left by 8, so 0x11 becomes
                    // 4352, which handlePrinterError then remaps to 3840.
                    if (bytes.length >= headIndex + 10) {
                        if (bytes[headIndex + 10] > 0) {
                            handlePrinterError(new JCPrinter.PrinterException(bytes[headIndex + 10] << 8));
                            return true;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {

            }
        }

        // A separate error packet with header 0x55 0x55 0xDB carries its code at offset 4. The
        // code is shifted left by 8 and passed to handleException without remapping.
        int errorIndex = DataResloveUtil.getByteIndexOf(bytes, PrintConstants.PRINTER_ERROR_HEAD);
        if (errorIndex != -1 && bytes.length > errorIndex + 4 && bytes[errorIndex] == 0x55
                && bytes[errorIndex + 1] == 0x55 && (bytes[errorIndex + 2] & 0xFF) == 0xDB) {
            //错误处理
            handleException(new JCPrinter.PrinterException(bytes[errorIndex + 4] << 8));
            return true;
        }
        // The poll reaches this count only when the reply carried no page error and no error
        // packet.
        if (printState.get() == 1 && recordTimeout) {
            timeoutCount++;
        }
        // timeoutCount grows by one per poll without progress while printing with recordTimeout set.
        // Exceeding maxPacket aborts the job with 5644.
        if (timeoutCount > maxPacket) {
            PrintLogger.debug("ProtocolV4PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrintConstants.communicationError = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    @Override
    public void handlePrinterError(JCPrinter.PrinterException e) {
        // The else-if chain maps each listed code once, so 4352 becomes 3840 and is not mapped
        // again to 3072. Codes not listed pass through unchanged.
        if (e.errorCode == 4352) {
            e.errorCode = 3840;
        } else if (e.errorCode == 3584) {
            e.errorCode = 3328;
        } else if (e.errorCode == 3840) {
            e.errorCode = 3072;
        } else if (e.errorCode == 2560) {
            e.errorCode = 5120;
        } else if (e.errorCode == 5120) {
            e.errorCode = 12800;
        } else if (e.errorCode == 5376) {
            e.errorCode = 13056;
        } else if (e.errorCode == 5632) {
            e.errorCode = 13312;
        } else if (e.errorCode == 5888) {
            e.errorCode = 13568;
        }
        handleException(e);
    }

    @Override
    public int getMaxWidth() {
        return printerWidth;
    }

    @Override
    public int[] calcMarginPixels(int printType, int rotation, double labelWidth, double labelHeight) {
        // Trimming depends on the rotation, the label size, cuttingPosition and the printer width.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) labelWidth, (int) labelHeight, cuttingPosition, getMaxWidth());
        int margin = getMargin(printType);
        // A label rotated by 90 or 270 degrees checks its width against the margin, throwing 6148.
        // Any other rotation checks its height, throwing 6145.
        if (rotation == 90 || rotation == 270) {
            if (labelWidth < margin) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (labelHeight < margin) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // The first and third entries each get half the margin, e.g. 8 gives 4 and 4. The trimming
        // goes into the second entry for RIGHT, the fourth for LEFT, and both for BOTH_SIDES.
        if (trimming > 0) {
            if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT) {
                return new int[]{margin / 2, trimming, margin / 2, 0};
            } else if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT) {
                return new int[]{margin / 2, 0, margin / 2, trimming};
            } else {
                return new int[]{margin / 2, trimming, margin / 2, trimming};
            }
        }
        return new int[]{margin / 2, 0, margin / 2, 0};
    }

    public void setConfig(ConfigBean config) {
        // The config must not be null, since it is read before being stored.
        printerWidth = config.printerWidth;
        cuttingPosition = config.printerPosition;
        // Any printerPosition other than 1, 2 or 3 is stored as it is.
        if (cuttingPosition == 0x01) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_LEFT;
        } else if (cuttingPosition == 0x02) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        } else if (cuttingPosition == 0x03) {
            cuttingPosition = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }
        this.config = config;

        if (config.printerDpi < 300) {
            dotsPerMm = 8;
        } else {
            dotsPerMm = 11.81f;
        }
    }
}
