/*
 * Prints pages over a pair of streams as a singleton shared through getInstance. printPage sends
 * the start, page, size, copy-count, image and end-page commands, then waitProgress polls for
 * progress frames, and parseProgressPacket turns them into a device index that updates
 * pagePrintTask and the progress callback. finishedCount and finishedTasks make that index
 * relative to the current task. printState and lock are shared by printPage, pause, cancelJob and
 * endJob: 1 while a page prints, 5 when its task finishes, 4 on a device error, 3 on cancel, 2
 * then 6 on pause, 0 after endJob.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class PrintJob extends PrintJobBase {
    public static volatile PrintJob instance;

    public static PrintJob getInstance() {
        if (instance == null) {
            synchronized (PrintJob.class) {
                if (instance == null) instance = new PrintJob();
            }
        }
        return instance;
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // Runs after the parent setup so a new job's progress indexes are offset from zero again.
        finishedTasks.clear();
        finishedCount = 0;
    }

    /**
     * Tasks whose quantity is already in finishedCount; both handlePacket and waitProgress call
     * updateFinishedCount on a finished task, and the set keeps it from being counted twice.
     */
    public final HashSet<ProgressTracker> finishedTasks = new HashSet<>();
    /**
     * Subtracted from every device progress index before updateRemain. It can be negative after
     * saveFinishedCount.
     */
    public int finishedCount = 0;

    /**
     * Dropping pagePrintTask makes waitProgress return at once until a new task is assigned.
     */
    public void resetPrintJob() {
        finishedTasks.clear();
        finishedCount = 0;
        pagePrintTask = null;
    }

    /**
     * 保存已打印的份数
     */
    public void saveFinishedCount() {
        PrintLogger.info("x2", "saveFinishedCount", "begin");
        // Drops earlier totals and, for an unfinished tracker, stores its quantity negated. With
        // quantity 5 this gives -5, so a later index of 2 becomes updateRemain(2 - (-5)) =
        // updateRemain(7).
        finishedTasks.clear();
        finishedCount = 0;
        if (pagePrintTask != null && !pagePrintTask.isFinished()) {
            finishedCount = -pagePrintTask.quantity;
        }
        PrintLogger.info("x2", "saveFinishedCount", "finishedPrintCount is" + finishedCount);
        PrintLogger.info("x2", "saveFinishedCount", "end");
    }

    public void updateFinishedCount() {
        // 存储当前任务
        if (pagePrintTask != null && finishedTasks.add(pagePrintTask)) {
            finishedCount += pagePrintTask.quantity;
        }
        PrintLogger.info("x2", "updateFinishedCount", "finishedPrintCount: " + finishedCount);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // Holding lock keeps this from interleaving with printPage's sends, which hold the same
        // lock; a printing page gets a device cancel and is marked 2.
        synchronized (lock) {
            if (printState.get() == 1) {
                sendCancelPrint();
                printState.set(2);
            }
        }
        // The branches below use this snapshot. Any value other than 0, 3 and 6 leads to endJob
        // and state 6; 0 only records 2; 3 and 6 are refused with onPause(false).
        int pauseState = printState.get();
        if (pauseState != 6 && pauseState != 3 && pauseState != 0) {
            if (pauseState == 2) {
                if (pagePrintTask != null && !pagePrintTask.isFinished()) {
                    try {
                        // One last progress read applies the copies printed before the cancel to
                        // remain before saveFinishedCount reads the task; a PrinterException here
                        // is ignored and the pause goes on.
                        waitProgress(false);
                    } catch (JCPrinter.PrinterException ignored) {
                    }
                }
            }
            // 如果在打印时触发暂停
            PrintLogger.info("x2", "pause", "send endJob state: state " + pauseState);
            synchronized (lock) {
                if (pauseState == 1) {
                    waitProgress(false);
                }
                // A successful endJob leaves state 0, which set(6) below replaces;
                // saveFinishedCount runs after endJob so it sees the task's final progress.
                endJob(outputStream, inputStream, callback);
                PrintStateManager.getInstance().setBusy(true);
                saveFinishedCount();
                printState.set(6);
                if (callback != null) {
                    callback.onPause(true);
                }
                PrintLogger.info("x2", "pause", "end");
                return;
            }
        }
        if (pauseState == 0) {
            if (callback != null) {
                callback.onPause(true);
            }
            // Nothing has been sent yet, so only the state changes; printPage checks for 2 first
            // and returns without starting the page.
            printState.set(2);
            return;
        }
        if (callback != null) {
            callback.onPause(false);
        }
        PrintLogger.warn("x2", "pause", "fail to pause cause of wrong state: state" + pauseState);
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLogger.info("x2", "cancelJob", "begin");
        // 暂停时不需要执行取消指令
        int currentState;
        synchronized (lock) {
            PrintLogger.info("x2", "cancelJob", "synchronized begin");
            currentState = printState.get();
            // 开始打印时
            if (currentState == 1) {
                sendCancelPrint();
                printState.set(3);
                PrintLogger.info("x2", "cancelJob", "set state:PRINT_STATE_CANCEL");
            }
            PrintLogger.info("x2", "cancelJob", "synchronized end");
        }
        // From 6, pause has already run endJob, so only the state is reset; the other branches
        // re-read printState instead of the snapshot.
        if (currentState == 6) {
            // 当前状态是暂停，需要更新状态
            printState.set(0);
        } else if (printState.get() == 4 || printState.get() == 5) {
            endJob(outputStream, inputStream, callback);
            printState.set(0);
        } else if (printState.get() == 3) {
            // 任务被取消，需要检查任务时候完成
            if (pagePrintTask != null && !pagePrintTask.isFinished()) {
                try {
                    waitProgress(false);
                } catch (JCPrinter.PrinterException ignored) {
                }
            }
            endJob(outputStream, inputStream, callback);
            printState.set(0);
        }
        // Each branch then drops the task and the totals and empties commandQueue; the method
        // returns true whenever it returns normally.
        resetPrintJob();
        PrintStateManager.getInstance().setBusy(true);
        commandQueue.clear();
        PrintLogger.info("x2", "cancelJob", "end");
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        synchronized (lock) {
            // Only this check holds lock; the end-job exchange below runs outside it.
            if (printState.get() == 0) {
                return true;
            }
        }
        try {
            // Only a PrinterException yields false. A false result from sendEndJob still sets
            // state 0.
            sendEndJob();
            printState.set(0);
        } catch (JCPrinter.PrinterException err) {
            handleException(err);
            return false;
        } finally {
            // Runs on success and on failure, but not on the early return for state 0.
            PrintStateManager.getInstance().setBusy(true);
        }
        return true;
    }

    @Override
    public int getMaxWidth() {
        // calcMarginPixels passes this to BitmapFileUtils.getTrimming as the width limit.
        return 856;
    }

    @Override
    public float getDpiScale() {
        return 11.81F;
    }

    @Override
    public int[] calcMarginPixels(int labelType, int rotation, double width, double height) {
        // Trims on both sides for the rotation, limited to getMaxWidth(). Only a positive
        // trimming is reported; otherwise the second and fourth entries are 0.
        int trimming = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getOffsetMm(labelType)), trimming};
        }
        return new int[]{0, 0, mm2Pix(getOffsetMm(labelType)), 0};
    }


    /**
     * In this class it is only cleared, by cancelJob and by printPage when the state read after
     * set(1) is not 1.
     */
    public LinkedBlockingDeque<QueuedTask> commandQueue = new LinkedBlockingDeque<>();

    public abstract static class QueuedTask implements Runnable {
        public QueuedTask(String name) {
        }
    }

    @Override
    public HashSet<Integer> getIgnoredErrorCodes() {
        // X2 打印时不需要忽略异常
        return new HashSet<>();
    }

    @Override
    public void printPage() {
        PrintLogger.info("x2", "printPage", "method begin");
        // Empties DataProcess's ignored-error list, in line with the empty set from
        // getIgnoredErrorCodes.
        DataProcess.setIgnoredErrors(new byte[0]);
        PrintStateManager.getInstance().setBusy(false);
        // A pause made before the page starts leaves state 2, and the page is skipped with nothing
        // sent.
        if (printState.get() == 2) {
            PrintLogger.info("a5", "printPage", "开始任务之前点击了暂停");
            return;
        }
        try {
            synchronized (lock) {
                PrintLogger.info("x2", "printPage", "start print begin");
                int currentState = printState.get();
                // A page starts only from 0 or 5; sendStartJob runs only from 0, so the following
                // pages after a finished one (5) reuse the started job.
                if (currentState != 0 && currentState != 5) {
                    PrintLogger.warn("x2", "printPage", "failed to start print cause of wrong state:" + currentState);
                    return;
                }
                if (printState.get() == 0) {
                    sendStartJob();
                }
                printState.set(1);
                PrintLogger.info("x2", "printPage", "send page data begin");
                currentState = printState.get();
                if (currentState == 1) {
                    sendPageStart();
                    // RFID is written only for printer models 2050 and 2052 and only when the task
                    // has RFID bytes; parseProgressPacket ignores two-byte progress frames under
                    // the same condition.
                    if (pagePrintTask.rfidData != null && pagePrintTask.rfidData.length > 0 && (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel)) {
                        writeRfid(pagePrintTask.rfidData);
                    }
                    sendPageSize(currentPage.width, currentPage.height);
                    // remain rather than quantity is sent, so after earlier progress updates only
                    // the remaining copies are requested.
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(currentPage);
                    sendEndPage();

                    // 等待10ms
                    try {
                        // lock.wait releases lock for up to 10 ms, giving pause and cancelJob,
                        // which synchronize on lock, a chance to run before polling starts.
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    PrintLogger.info("x2", "printPage", "send page data end");
                } else {
                    PrintLogger.warn("x2", "printPage", "failed to send page data cause of wrong state:" + currentState);
                    commandQueue.clear();
                }
            }
            // 等待打印结果
            if (printState.get() == 1) {
                waitProgress(true);
            }
        } catch (JCPrinter.PrinterException err) {
            // Any PrinterException from the sends or the polling marks state 4, which stops the
            // wait loops and makes cancelJob run endJob.
            printState.set(4);
            handleException(err);
        }
        PrintLogger.info("x2", "printPage", "end");
    }

    public final void sendPageSize(int width, int height) {
        // printPage passes the page's width, then its height; DataSend takes the rows (the
        // height) first. -3 maps to 6144, and any other non-zero result is thrown as-is.
        int result = DataSend.sendPageSize(height, width, outputStream, inputStream, callback);
        if (result == -3) {
            throw new JCPrinter.PrinterException(6144);
        }
        if (result != 0) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    public final void writeRfid(byte[] rfidData) {
        PrintLogger.info("x2", "sendWriteRFID", ByteUtil.toHexLog(rfidData));
        try {
            int result = DataSend.sendWriteRFID(rfidData, outputStream, inputStream, callback);
            // -3 throws 5120 out of printPage; any other non-zero result or an IOException is only
            // logged as fail and printing continues.
            if (result == -3) {
                throw new JCPrinter.PrinterException(5120);
            }
            if (result == 0) {
                PrintLogger.info("x2", "sendWriteRFID", "success");
                return;
            }
        } catch (IOException ignored) {
        }
        PrintLogger.info("x2", "sendWriteRFID", "fail");
    }

    /**
     * One parsed progress frame: index is the 16-bit value the device reports, and rfid is built
     * from the 12 bytes that follow in the longer frame.
     */
    public static class ProgressResponse {
        public int abnormalCode = 0;
        public int index;
        public String rfid;

        public ProgressResponse(int index, byte[] rfidBytes) {
            this.index = index;
            this.rfid = ByteUtil.convertRFIDBytesToString(rfidBytes);
        }

        @Override
        public String toString() {
            return "index:" + index + "rfid:" + rfid;
        }
    }

    public void waitProgress(boolean isContinue) {
        PrintLogger.info("x2", "waitProgressResponse", "begin isContinue:" + isContinue);
        if (pagePrintTask == null) return;
        // A task that is already finished only records its quantity and sets 5, with no device
        // read.
        if (pagePrintTask.isFinished()) {
            updateFinishedCount();
            synchronized (lock) {
                printState.set(5);
            }
            return;
        }
        // Up to three reads. A null response (no bytes or no progress frame) retries, the first
        // valid one is applied and ends the loop, and state 3 or 4 stops it at once.
        for (int i = 0; i < 3; i++) {
            if (printState.get() == 3 || printState.get() == 4) {
                break;
            }
            ProgressResponse progressResponse = readProgressResponse(isContinue);
            if (progressResponse == null) continue;
            PrintLogger.info("x2", "waitProgressResponse", "progress:" + progressResponse.toString());
            // Subtracting finishedCount makes the device index relative to this task: index 7
            // after 5 counted copies gives updateRemain(2).
            pagePrintTask.updateRemain(progressResponse.index - finishedCount);
            PrintLogger.info("x2", "waitProgressResponse", "progress response:" + progressResponse.index + ", task remain quantity:" + pagePrintTask.remain);
            int orientation = currentPage.rotation;
            // heightMm is used for rotation 90 or 270, widthMm otherwise; the same value goes to
            // notifyRibbonUsed and to the carbonUsed entry.
            double usedRibbon = orientation == 90 || orientation == 270 ? currentPage.heightMm : currentPage.widthMm;
            notifyRibbonUsed(usedRibbon);
            HashMap<String, Object> map = new HashMap<>(1);
            if (!TextUtils.isEmpty(progressResponse.rfid)) {
                map.put("rfid", progressResponse.rfid);
            }
            map.put("carbonUsed", usedRibbon);
            notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.quantity, map);
            break;
        }
        // With isContinue it calls itself while the state is 1. The recursion ends when a later
        // call finds the task finished and sets 5, or when pause, cancel or an error changes the
        // state; each step adds a stack frame.
        if (isContinue && printState.get() == 1)
            waitProgress(true);
    }

    public ProgressResponse readProgressResponse(boolean isContinue) {
        try {
            // Waits until bytes arrive or the wait gives up, then reads all available bytes at
            // once, so one buffer can hold several frames for parseProgressPacket to split.
            waitPrintQuantityResponse(0, 0, isContinue);
            ProgressResponse response = null;
            if (inputStream.available() > 0) {
                byte[] bytes = new byte[inputStream.available()];
                DataSend.readData(inputStream, bytes);
                // An abnormal report throws before parsing, so any progress in the same read is
                // dropped.
                checkAbnormalResponse(bytes);
                response = parseProgressPacket(bytes);
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures surface as PrinterException 5632.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public void waitPrintQuantityResponse(int waitCount, int available, boolean isContinue) throws IOException {
        PrintLogger.info("x2", "waitPrintQuantityResponse", "wait begin, printState: " + printState);
        // Polls available() with waits of up to 50 ms. With isContinue and state 2, 3 or 4 it
        // stops after 50 polls (about 2.5 s). After 150 polls it throws 5644 if the state is still
        // 1, and otherwise returns with nothing read. readProgressResponse passes available 0, so
        // the loop always runs.
        while (available == 0) {
            int state = this.printState.get();
            if ((state == 3 || state == 2
                    || state == 4) && isContinue && waitCount >= 50) {
                PrintLogger.info("x2", "waitPrintQuantityResponse", "wait interrupt, printState: " + this.printState);
                break;
            }
            available = inputStream.available();
            waitCount++;
            if (waitCount > 150) {
                if (this.printState.get() == 1) {
                    PrintLogger.info("x2", "waitPrintQuantityResponse", "wait timeout");
                    throw new JCPrinter.PrinterException(5644);
                } else {
                    break;
                }
            }
            synchronized (lock) {
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLogger.info("x2", "waitPrintQuantityResponse", "wait end, printState: " + this.printState);
    }

    /**
     * 等待结束应答
     */
    @Override
    public boolean sendEndJob() {
        // Up to 20 rounds of END_ACK_REQUEST. In the reply, -37 packets go to
        // checkAbnormalResponse, which may throw. (byte)224, which is -32, the command
        // parseProgressPacket reads as progress, goes to handlePacket. A 244 packet's first data
        // byte decides: 1 is success, 0 waits 500 ms and starts a new round, and empty data is
        // skipped. An empty reply throws 5632.
        for (int i = 0; i < 20; i++) {
            try {
                NiimbotSppPacket[] responsePackets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.END_ACK_REQUEST);
                if (responsePackets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                boolean isEndSuccess = false;
                for (NiimbotSppPacket packet : responsePackets) {
                    if (packet.getCommandWord() == -37) {
                        this.checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 224) {
                        handlePacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 244) {
                        byte[] data = packet.getData();
                        if (data == null || data.length == 0) {
                            continue;
                        }
                        if (data[0] == 0) {
                            SystemClock.sleep(500);
                            break;
                        } else if (data[0] == 1) {
                            isEndSuccess = true;
                        }
                    }
                }
                if (isEndSuccess) {
                    return true;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    /**
     * 等待图像数据应答
     */
    @Override
    public void sendEndPage() {
        // Same pattern as sendEndJob, but with 10 tries. It returns normally even when no ack
        // arrives.
        for (int i = 0; i < 10; i++) {
            try {
                // Progress that arrives with the page ack goes through handlePacket, which can
                // already set 5 when the task finishes.
                NiimbotSppPacket[] responsePackets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.PAGE_ACK_REQUEST);
                if (responsePackets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                boolean isSendPageEnd = false;
                for (NiimbotSppPacket packet : responsePackets) {
                    if (packet.getCommandWord() == -37) {
                        this.checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 224) {
                        handlePacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 228) {
                        byte[] data = packet.getData();
                        if (data == null || data.length == 0) {
                            continue;
                        }
                        if (data[0] == 0) {
                            SystemClock.sleep(500);
                            break;
                        } else if (data[0] == 1) {
                            isSendPageEnd = true;
                        }
                    }
                }
                if (isSendPageEnd) {
                    return;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * 发送取消打印指令并等待应答
     */
    public boolean sendCancelPrint() {
        PrintLogger.debug("x2", "cancelPrint", "call method");
        // Same pattern as sendEndJob, with 10 rounds and ack command 208. pause and cancelJob call
        // it while holding lock, so other lock users wait until an ack arrives or the rounds run
        // out.
        for (int i = 0; i < 10; i++) {
            try {
                NiimbotSppPacket[] responsePackets = DataSend.sendRequest(10, outputStream, inputStream, PrinterConstants.CANCEL_PRINT_REQUEST);
                if (responsePackets.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                boolean isCancelSuccess = false;
                for (NiimbotSppPacket packet : responsePackets) {
                    if (packet.getCommandWord() == -37) {
                        this.checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.getCommandWord() == (byte) 224) {
                        handlePacket(packet);
                    }
                    if (packet.getCommandWord() == (byte) 208) {
                        byte[] data = packet.getData();
                        if (data == null || data.length == 0) {
                            continue;
                        }
                        if (data[0] == 0) {
                            SystemClock.sleep(500);
                            break;
                        } else if (data[0] == 1) {
                            isCancelSuccess = true;
                        }
                    }
                }
                if (isCancelSuccess) {
                    return true;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    public final void handlePacket(NiimbotSppPacket packet) {
        byte[] responseData = packet.toBytes();
        // Applies the same bookkeeping as one step of waitProgress to progress found in ack
        // replies; when the task finishes it records the quantity and sets 5 without taking lock.
        ProgressResponse progressResponse = parseProgressPacket(responseData);
        if (progressResponse != null) {
            pagePrintTask.updateRemain(progressResponse.index - finishedCount);
            int orientation = currentPage.rotation;
            double usedRibbon = orientation == 90 || orientation == 270 ? currentPage.heightMm : currentPage.widthMm;
            notifyRibbonUsed(usedRibbon);
            HashMap<String, Object> map = new HashMap<>(1);
            if (!TextUtils.isEmpty(progressResponse.rfid)) {
                map.put("rfid", progressResponse.rfid);
            }
            map.put("carbonUsed", usedRibbon);
            notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.quantity, map);
            if (pagePrintTask.isFinished()) {
                updateFinishedCount();
                this.printState.set(5);
            }
        }
    }


    public final ProgressResponse parseProgressPacket(byte[] bytes) {
        // 拆分多条消息，解析
        ResponseFrame[] frames = ResponseFrame.parse(bytes);
        for (ResponseFrame frame : frames) {
            // -32 frames carry progress, with the index built as (first << 8) + second, so bytes 1
            // and 2 give 258. A 14-byte frame adds 12 RFID bytes, other lengths are skipped, and
            // -58 frames are only logged. The first match wins, and a 2-byte frame under the
            // RFID-model condition returns null at once.
            if (frame.command == -32) {
                byte[] returnDatas = frame.data;
                if (returnDatas.length == 2) {
                    if (pagePrintTask.rfidData != null && pagePrintTask.rfidData.length > 0 && (2050 == JCPrinter.printerModel || 2052 == JCPrinter.printerModel)) {
                        return null;
                    }
                    return new ProgressResponse((ByteUtil.byte2int(returnDatas[0]) << 8) + ByteUtil.byte2int(returnDatas[1]), new byte[0]);
                }
                if (returnDatas.length == 14) {
                    return new ProgressResponse((ByteUtil.byte2int(returnDatas[0]) << 8) + ByteUtil.byte2int(returnDatas[1]), Arrays.copyOfRange(frame.data, 2, 14));
                }
            } else if (frame.command == -58) {
                PrintLogger.info("x2", "byteToProgress", "reset timeout");
            }
        }
        return null;
    }

    public final void checkAbnormalResponse(byte[] bytes) {
        // Check for specific errors
        for (int i = 1; i <= 8; i++) {
            if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(i))) {
                printState.set(4);
                PrinterConstants.abnormalFlag = true;
                throw new JCPrinter.PrinterException(i << 8);
            }
        }

        if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(0x0A))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5120);
        }

        if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(0x0E))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3328);
        }

        if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(0x0F))) {
            printState.set(4);
            throw new JCPrinter.PrinterException(3072);
        }
    }

    @Override
    public PrintData createPageData(byte[] imageData, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        // trimBlankRows and zeroCountsByThird are always passed as false, whatever the caller gives.
        return super.createPageData(imageData, pageWidth, pageHeight, false, false);
    }
}
