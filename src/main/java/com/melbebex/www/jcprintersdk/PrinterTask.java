/*
 * Drives one print job over a byte stream. printPage starts a single-thread executor that sends
 * the job start, asks dataCallBack for pages and then polls progress in waitForPrint until
 * totalQuantity reaches zero or printState becomes idle, cancelled or error. The caller hands each
 * page to sendPageData(ProgressTracker), which queues it in pendingTasks and sends page start,
 * page size, the line packets and end page. Line packets are held back until sparePacket,
 * refreshed from the printer's progress replies, shows room. checkPrintProgress parses those
 * replies to advance pagePrintTask, decrement totalQuantity and pick up pause and error bytes.
 * Threads share this state through waitProgressLock and DataSend.sendDataLock, and every loop
 * re-reads printState so pause, resume and cancel can stop it.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

// printState：0 空闲，1 打印中，2 暂停，3 取消，4 异常
public abstract class PrinterTask extends BasePrinter {
    /**
     * When true, each printed page also reports ribbon length through notifyRibbonUsed, using
     * widthMm for rotation 90 or 270 and heightMm otherwise; printPage resets it to false.
     */
    public boolean pageCallbackEnabled = false;
    // 待打印的任务
    public ArrayList<ProgressTracker> pendingTasks = new ArrayList<>();

    /**
     * Receives needAppData at job start, need() when another page may be supplied, and onError
     * with tasks that will not be printed; it is called from the job thread without a null check,
     * so it must be set before printPage.
     */
    public NeedDataCallBack dataCallBack;

    /**
     * Cleared while a page is being written; waitForPrint skips its progress polls while this is
     * false.
     */
    public boolean readyToSend = true;

    /**
     * One single-thread pool per printPage call; a new call or cancelJob shuts the previous one
     * down with shutdownNow, which interrupts its thread.
     */
    public ThreadPoolExecutor executor;
    /**
     * Polls since the last page or batch change; checkPrintProgress and waitForPrint throw 5644
     * once it exceeds maxTimeoutCount.
     */
    public int timeoutCount = 0;
    // 上一次的打印页
    public volatile int lastPage = 0;
    /**
     * Batch byte from the last progress reply; a change only resets timeoutCount and does not
     * advance pages.
     */
    public volatile int lastBatch = 0;
    /**
     * True until the first line packet of a job is written; while true sendPageData skips the
     * free-space wait, so the first packet goes out without a progress poll.
     */
    public boolean noDataSent = true;
    // 剩余空间包数
    public volatile int sparePacket;
    /**
     * Consecutive all-zero progress replies; the fifth one in a row fails the job with 5632.
     */
    public int emptyCount = 0;
    /**
     * Raw byte at offset 11 of the progress reply; pause waits for it to become 2, and
     * sendPageData blocks before each packet while it is 2 and printState is paused.
     */
    public int pauseStatus = 0;

    // 剩余打印总数
    public int totalQuantity;

    /**
     * Set by resume; an exception reported within 1000 ms after it makes handleException sleep a
     * second before acting.
     */
    public long lastResumeTime;

    // 印字数据包的大小
    public int packetSize = 200;

    //最大能发送包数
    public int maxPacket = 0;
    //初始包数
    public int initialPacket = 0;

    public int colorMaxPacket = 0;
    //发送数据块大小
    public int writeChunkSize = 1 * 1024;
    //发送数据延迟
    public int writeDelay = 1;

    /**
     * Entry point for each page task. The first task of a job becomes pagePrintTask, the task that
     * progress replies advance. In the error state the task is returned through onError and not
     * queued. In idle or cancelled state it is queued but nothing is sent.
     */
    public void sendPageData(ProgressTracker printTask) {
        synchronized (waitProgressLock) {
            if (pagePrintTask == null) {
                pagePrintTask = printTask;
            }
            if (printTask == null) {
                PrintLogger.debug("ProtocolV3PrinterTask", "sendPageData", "无数据");
                return;
            }
            PrintLogger.debug("ProtocolV3PrinterTask", "sendPageData", "printTask:" + printTask.toString() + " page_height:" + ((PrintData) printTask.data).height + "   maxPacket:" + maxPacket);
            if (printState.get() == 4) {
                ArrayList<ProgressTracker> cache = new ArrayList<>();
                cache.add(printTask);
                dataCallBack.onError(new ArrayList<>(cache));
                return;
            }
            pendingTasks.add(printTask);
        }
        // Checked outside the lock so the slow sending below does not block pause and cancel.
        if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
            return;
        }
        try {
            // Stays false for all copies of this task, so waitForPrint does not poll between them;
            // it is set back only after the last copy.
            readyToSend = false;
            // A page whose height is at least maxPacket is sent once per copy, with a page count
            // of 1 (see sendPageSize). A smaller page is sent once with its full quantity.
            // Example: maxPacket 100, height 300, quantity 3 gives three sendPageTask rounds;
            // height 50, quantity 3 gives one round announcing 3 copies.
            if (((PrintData) printTask.data).height >= maxPacket) {
                int quantity = printTask.quantity;
                for (int i = 0; i < quantity; i++) {
                    if (printState.get() == 0
                            || printState.get() == 3
                            || printState.get() == 4) {
                        return;
                    }
                    sendPageTask(printTask);
                }
            } else {
                sendPageTask(printTask);
            }
            readyToSend = true;
            // Asks for the next page only while the job is still running, so a cancelled or failed
            // job stops pulling data.
            if (printState.get() != 0
                    && printState.get() != 3
                    && printState.get() != 4) {
                dataCallBack.need();
            }
        } catch (PrinterException e) {
            // Send failures are turned into the error state here and are not rethrown to the
            // caller.
            handleException(e);
        }
    }

    /**
     * Sends one page as page start, size, line data and end page. The lock is released during line
     * transfer so pause and cancel, which take waitProgressLock, can run between packets. State is
     * checked again afterwards, so a page stopped mid-way gets no end-page command.
     */
    public void sendPageTask(ProgressTracker printTask) {
        synchronized (waitProgressLock) {
            PrintLogger.debug("ProtocolV3PrinterTask", "sendPageInfo", "获得printLock锁");
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendPageStart();
            sendPageSize(printTask);
        }
        sendPageData((PrintData) printTask.data);
        synchronized (waitProgressLock) {
            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + printState.get());
                return;
            }
            sendEndPage();
        }
    }

    /**
     * 发送页尺寸
     */
    public void sendPageSize(ProgressTracker printTask) {
        PrintData printData = (PrintData) printTask.data;
        // 1 copy for pages at least maxPacket tall, because the caller loops over their copies
        // itself; otherwise the printer is told the whole quantity at once.
        int size = printData.height >= maxPacket ? 1 : printTask.quantity;

        synchronized (DataSend.sendDataLock) {
            // Any non-zero step from the size command fails the page with 5642.
            int step = DataSend.sendPageSize(printData.height, printData.width, size, outputStream, inputStream, callback);
            if (step != 0) {
                throw new PrinterException(5642);
            }
        }
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream input, PrintCallback callback) {
        PrintLogger.debug("ProtocolV3PrinterTask", "cancelJob", "call method");
        DataSend.sCancelJob = true;
        pauseStatus = 0;
        printState.set(3);
        synchronized (waitProgressLock) {
            PrintLogger.debug("ProtocolV3PrinterTask", "cancelJob", "获得printLock锁");
            try {
                sendEndJob();
                if (executor != null) {
                    executor.shutdownNow();
                }
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLogger.debug("ProtocolV3PrinterTask", "cancelJob", "end " + printState);
            PrintStateManager.getInstance().setStopped(true);
            pagePrintTask = null;
            return true;
        }
    }

    @Override
    public boolean endJob(OutputStream out, InputStream input, PrintCallback callback) {
        // Clearing pagePrintTask first makes later progress replies stop advancing or reporting
        // pages for this job.
        pagePrintTask = null;
        return super.endJob(out, input, callback);
    }

    @Override
    public void printPage() {
        pageCallbackEnabled = false;
        if (outputStream == null) {
            // Waits a single 100 ms when the stream is not yet set; the stream is not checked
            // again afterwards.
            SystemClock.sleep(100);
        }
        pagePrintTask = null;
        try {
            DataProcess.setIgnoredErrors(new byte[]{});
            if (canPrintPage()) {
                PrintStateManager.getInstance().setStopped(false);
            }

            synchronized (waitProgressLock) {
                // Counters restart from zero because the printer's page counter is assumed to
                // restart with each job.
                lastPage = 0;
                lastBatch = 0;
                noDataSent = true;
                pendingTasks.clear();
                // The printer buffer is taken as fully free until the first progress reply reports
                // otherwise.
                sparePacket = maxPacket;

                if (executor != null) {
                    try {
                        executor.shutdownNow();
                        executor = null;
                    } catch (Exception ignored) {

                    }
                }
                // A random suffix gives each job's thread pool a distinct name.
                executor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Order matters: the start command must reach the printer before pages
                            // are requested, and waitForPrint then blocks this thread polling
                            // progress until the job ends.
                            sendStartJob();
                            dataCallBack.needAppData();
                            dataCallBack.need();
                            waitForPrint();
                        } catch (PrinterException e) {
                            // 异常统一处理为状态, 慎重改动
                            handleException(e);
                        } catch (Exception e) {
                            // Other exceptions, including a RuntimeException from an interrupted
                            // sleep in waitForPrint, are only logged here and leave printState
                            // unchanged.
                            PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "Exception......... " + e.getMessage());
                        }
                        PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "waitProgress......... end");
                    }
                });
            }
        } catch (PrinterException e) {
            // 异常统一处理为状态, 慎重改动
            handleException(e);
        }
        PrintLogger.debug("ProtocolV3PrinterTask", "printPage", "end state:" + printState);
    }

    @Override
    public void sendEndPage() {
        synchronized (DataSend.sendDataLock) {
            int step = DataCheck.checkEndPage(15, outputStream, inputStream, callback);
            PrintLogger.info("s0", "sendEndPage", "receive response");
            if (step != 0) {
                throw new PrinterException(5638);
            }
        }
    }

    @Override
    public void sendPageStart() {
        synchronized (DataSend.sendDataLock) {
            int step = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
            if (step != 0) {
                throw new PrinterException(5637);
            } else {
                PrintLogger.info("ProtocolV3PrinterTask", "sendPageStart", "页开始成功");
            }
        }
    }

    @Override
    public void sendStartJob() {
        if (printState.get() != 1
                && DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantity) != 0) {
            throw new PrinterException(2306);
        }
        PrintLogger.info("ProtocolV3PrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /**
     * One-off progress read used by pause. It only advances pages from the page counter, while
     * checkPrintProgress also reads free space, pause and error bytes. It does nothing without a
     * current pagePrintTask, and a truncated reply is dropped through the
     * IndexOutOfBoundsException catch.
     */
    public void processWaitPage() {
        if (pagePrintTask == null) {
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            // 先找到0x55 0x55 0xb3的位置
            int index = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.K1);
            try {
                // The page number is a signed high byte at offset 4 and an unsigned low byte at
                // offset 5, e.g. 0x01 0x2C gives 256 + 44 = 300.
                if (index != -1 && bytes.length >= index + 6) {
                    // 在打印过程中获取到打印进度
                    int page = (bytes[index + 4] << 8) + ByteUtil.byte2int(bytes[index + 5]);
                    // 数据长度
                    int dataLength = bytes[index + 3];
                    // 判断包是否完整
                    int tailIndex = index + dataLength;
                    // 如果包不完整，则继续等待
                    if (bytes[tailIndex + 5] != (byte) 0xaa
                            || bytes[tailIndex + 6] != (byte) 0xaa) {
                        return;
                    }
                    if (page != lastPage) {
                        PrintLogger.info("ProtocolV3PrinterTask", "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                        // 本次打印的页数
                        int times = page - lastPage;
                        lastPage = page;
                        PrintLogger.info("ProtocolV3PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                        for (int i = 0; i < times; i++) {
                            pagePrintTask.advance();
                            totalQuantity--;
                            PrintLogger.info("ProtocolV3PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("time", 0);
                            onPageReceived(map, bytes, index, dataLength);
                            notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), map);
                            if (pageCallbackEnabled) {
                                PrintData pageData = (PrintData) pagePrintTask.data;
                                notifyRibbonUsed(
                                        (pageData.rotation == 90
                                                || pageData.rotation == 270)
                                        ? pageData.widthMm : pageData.heightMm
                                );
                            }
                            // A finished task leaves the queue and the next queued one becomes
                            // current; when the queue is empty, pagePrintTask is left as it is
                            // here.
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
            }
        }
    }

    /**
     * Runs on the job thread until totalQuantity hits zero or the state becomes idle, cancelled or
     * error. Each round polls once and then waits about 50 ms while printing, 1000 ms while
     * paused, or 2000 ms when the inherited ready flag is set.
     */
    public void waitForPrint() throws PrinterException {
        timeoutCount = 0;
        emptyCount = 0;
        while (printState.get() != 0
                && printState.get() != 3
                && printState.get() != 4
                && totalQuantity != 0) {
            // While a page is being written the loop only sleeps 30 ms, so no progress query is
            // sent during the transfer.
            if (!readyToSend) {
                try {
                    Thread.sleep(30);
                    continue;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            //非阻塞等待，通过处理进度反馈，来判断是否需要接着发送数据
            checkPrintProgress(true);

            try {
                int waitTime = 50;
                if (printState.get() == 2) {
                    waitTime = 1000;
                } else if (ready) {
                    waitTime = 2000;
                }
                synchronized (waitProgressLock) {
                    // The short wait gives threads holding waitProgressLock a chance to finish
                    // before the timed wait below.
                    waitProgressLock.wait(5);
                }
                long startTime = System.currentTimeMillis();
                long deltaTime = 0;
                // Waits out waitTime in 10 ms sleeps, measured from the clock rather than counted.
                while (deltaTime < waitTime) {
                    deltaTime = System.currentTimeMillis() - startTime;
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reaching the timeout throws 5644; handleException then sets the error state and
            // reports it.
            if (timeoutCount > super.maxTimeoutCount) {
                PrintLogger.debug("ProtocolV3PrinterTask", "waitProgressAlways", "超时抛出异常：");
                PrinterConstants.errorOccurred = true;
                throw new PrinterException(5644);
            }
        }
        PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "waitProgress......... end  mTotalQuantityOfPrints:" + totalQuantity);
    }

    @Override
    public void pause(InputStream input, OutputStream out) {
        PrintLogger.debug("ProtocolV3PrinterTask", "pause", "begin");
        if (printState.get() == 4) {
            processWaitPage();
            dataCallBack.onError(pendingTasks);
            try {
                DataCheck.checkEndJob(15, out, input, callback);
            } catch (Exception ignore) {
            }
            PrintStateManager.getInstance().setStopped(true);
            if (callback != null)
                callback.onPause(true);
            PrintLogger.debug("ProtocolV3PrinterTask", "pause", "end, state:" + printState.get());
            return;
        }

        synchronized (waitProgressLock) {
            PrintLogger.debug("ProtocolV3PrinterTask", "pause", "获得printLock锁");
            printState.set(2);
            try {
                DataSend.sendPauseOrResume(true, out, input, callback);
                int times = 0;
                int timeout = 300;
                processWaitPage();
                // pauseStatus is refreshed only by checkPrintProgress on another thread; wait(5)
                // briefly releases waitProgressLock so other threads can get past their own waits
                // on it. The wait ends on printer pause, state change, zero remaining copies or
                // 300 rounds of at least 55 ms, about 16.5 s.
                while (pauseStatus != 2
                        && printState.get() == 2
                        && totalQuantity != 0) {
                    Thread.sleep(50);
                    waitProgressLock.wait(5);
                    times++;
                    if (times >= timeout) {
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-enables waitForPrint polling so pause and progress bytes keep being read while
            // paused.
            readyToSend = true;
            if (callback != null)
                callback.onPause(true);
            PrintLogger.debug("ProtocolV3PrinterTask", "pause", "end, state:" + printState.get());
        }
    }

    @Override
    public void resume(InputStream input, OutputStream out) {
        PrintLogger.debug("ProtocolV3PrinterTask", "resume", "begin");
        PrintStateManager.getInstance().setStopped(false);
        if (printState.get() == 2) {
            synchronized (waitProgressLock) {
                PrintLogger.debug("ProtocolV3PrinterTask", "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, out, input, callback);
                } catch (Exception e) {
                } finally {
                    lastResumeTime = System.currentTimeMillis();
                    printState.set(1);
                    PrintLogger.debug("ProtocolV3PrinterTask", "resume", "end " + printState);
                }
            }
            try {
                Thread.sleep(1000);
                if (callback != null)
                    callback.onResume(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (callback != null)
                callback.onResume(true);
            printState.set(0);
            printPage();
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        this.totalQuantity = totalQuantityOfPrints;
    }

    @Override
    public void startJob(final PrintCallback callback, final InputStream input, final OutputStream out) {
        lastPage = 0;
        lastBatch = 0;
        PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, input, out);
        PrintLogger.info("ProtocolV3PrinterTask",
                "waitDataCommitNew", "outputStrem4:" + inputStream + "   ");
    }

    /**
     * maxPacket is also kept as initialPacket; sparePacket only takes the new value at the next
     * printPage.
     */
    public void setPacketSizes(int maxPacket, int packetSize) {
        this.packetSize = packetSize;
        this.initialPacket = maxPacket;
        this.maxPacket = maxPacket;
    }

    @Override
    public void sendPageData(PrintData pageContent) {
        // 计数起始位置
        int lines = 1;
        int pageHeight = pageContent.height;
        PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "pageHeight is " + pageHeight);
        PrintData.LinePage[] lineData = pageContent.pages;
        for (PrintData.LinePage line : lineData) {
            while (true) {
                try {
                    if (printState.get() == 0
                            || printState.get() == 3
                            || printState.get() == 4
                            || totalQuantity == 0) {
                        PrintLogger.debug("ProtocolV3PrinterTask",
                                "sendPrintData", "state： " + printState.get());
                        return;
                    }
                    if (noDataSent) {
                        break;
                    }

                    if (printState.get() == 0
                            || printState.get() == 3
                            || printState.get() == 4) {
                        PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "state： " + printState.get());
                        return;
                    }

                    PrintLogger.debug("ProtocolV3PrinterTask",
                            "sendPrintData", "剩余空间 " + sparePacket);
                    //非阻塞等待，通过处理进度反馈，来判断是否需要接着发送数据
                    checkPrintProgress(true);
                    // Room is enough when free space exceeds this packet's row count, packetSize
                    // or the page height. Example: packetSize 200, 200 rows, sparePacket 150 keeps
                    // waiting unless the page is under 150 rows tall.
                    if ((sparePacket > line.lines.length) || (sparePacket > packetSize)) {
                        break;
                    }
                    if (sparePacket > pageContent.height) {
                        break;
                    }
                    PrintLogger.debug("ProtocolV3PrinterTask",
                            "sendPrintData", "空间不足 " + sparePacket);

                    Thread.sleep(100);
                    synchronized (waitProgressLock) {
                        waitProgressLock.wait(5);
                    }
                    Thread.sleep(50);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (pauseStatus == 2 && printState.get() == 2 && totalQuantity != 0) {
                try {
                    Thread.sleep(100);
                    synchronized (waitProgressLock) {
                        waitProgressLock.wait(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PrintLogger.debug("ProtocolV3PrinterTask",
                        "sendPrintData", "暂停等待中： " + printState.get());
            }

            if (printState.get() == 0
                    || printState.get() == 3
                    || printState.get() == 4) {
                PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "state： " + printState.get());
                return;
            }

            // Set before writing so the job thread does not poll during the transfer; only
            // sendPageData(ProgressTracker) sets it back.
            readyToSend = false;
            noDataSent = false;
            synchronized (DataSend.sendDataLock) {

                try {
                    PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据前： ");
                    ByteArrayOutputStream lineStream = new ByteArrayOutputStream();
                    for (PrintData.LineData lineDatum : line.lines) {
                        lineStream.write(lineDatum.data);
                    }
                    PrintLogger.debug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据后： ");
                    byte[] allData = lineStream.toByteArray();
                    PrintLogger.debug("DataSend", "writeData", "    allData length:" + allData.length + "     " +
                            String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                    // With no delay the packet goes out in one write. Otherwise it goes out in
                    // writeChunkSize pieces with writeDelay ms after each: 2500 bytes at 1024
                    // gives ceil(2.44) = 3 chunks, 0-1024, 1024-2048 and 2048-2500.
                    if (writeDelay == 0) {
                        outputStream.write(allData);
                    } else {
                        if (writeChunkSize == 0) {
                            writeChunkSize = 200;
                        }
                        int chunkCount = (int) Math.ceil((float) allData.length / (float) writeChunkSize);
                        for (int chunk = 0; chunk < chunkCount; chunk++) {
                            int start = chunk * writeChunkSize;
                            int end = (chunk + 1) * writeChunkSize > allData.length ? allData.length : (chunk + 1) * writeChunkSize;
                            byte[] sendData = Arrays.copyOfRange(allData, start, end);
                            PrintLogger.debug("DataSend", "writeData", "start:" + start + "  end:" + end +
                                    "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(writeDelay);
                        }
                    }
                    lineStream.close();
                    // For tall pages the size sent is the rows covered so far. Height 450,
                    // packetSize 200 gives 200, then 400 (pageHeight now 250), then 450, once
                    // pageHeight has dropped to 50.
                    int pageSize = pageHeight >= packetSize
                            ? packetSize * lines : pageContent.height;

                    // Free space is lowered locally by a whole packet until the next progress
                    // reply overwrites it with the printer's own count.
                    sparePacket = sparePacket - packetSize;
                    PrintLogger.debug("ProtocolV3PrinterTask",
                            "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);

                    if (sendPacketWithResend(pageSize, allData) == 1) {
                        pageHeight = pageHeight - packetSize;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            lines = lines + 1;
        }
    }

    @Override
    public PrintData createPageData(byte[] pageData, int pageWidth, int pageHeight, boolean trimBlankRows, boolean zeroCountsByThird) {
        return BitmapFrameEncoder.encodeBitmap(pageData, pageWidth, pageHeight, packetSize, getMaxWidth(), trimBlankRows, zeroCountsByThird);
    }

    /**
     * 检测应答，需要重发时重新发送数据，最多尝试10次
     *
     * @return 确认包状态
     */
    public int sendPacketWithResend(int pageSize, byte[] allData) throws PrinterException {
        for (int i = 0; i < 10; i++) {
            int status =
                    DataCheck.printCheckDataDataResend(outputStream, inputStream, pageSize, printState.get() == 0);
            PrintLogger.info("ProtocolV3PrinterTask", "checkLine", "result:" + status);
            if (status == 1) {//发送正确，开始打印
                return 1;
            } else if (status == 3) {//重新发送数据
                try {
                    if (writeDelay == 0) {
                        outputStream.write(allData);
                        PrintLogger.debug("DataSend", "writeData 重发", "    allData length:" + allData.length + "     " +
                                String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                    } else {
                        if (writeChunkSize == 0) {
                            writeChunkSize = 200;
                        }

                        int len = allData.length;
                        int chunkCount = (int) Math.ceil((float) len / (float) writeChunkSize);

                        for (int chunk = 0; chunk < chunkCount; chunk++) {
                            int start = chunk * writeChunkSize;
                            int end = (chunk + 1) * writeChunkSize > allData.length ? allData.length : (chunk + 1) * writeChunkSize;
                            byte[] sendData = Arrays.copyOfRange(allData, start, end);
                            PrintLogger.debug("DataSend", "writeData", "    sendData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(writeDelay);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new PrinterException(1539);
    }

    // 同步打印里状态自动回报数据
    public synchronized boolean checkPrintProgress(boolean recordTimeout) {
        if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
            return true;
        }

        PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "开始发送数据a3：" + printState.get());
        byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
        // A missing reply fails the job with 5632; the state check below then returns false.
        if (bytes == null) {
            PrinterConstants.errorOccurred = true;
            handleException(new PrinterException(5632));
        } else if (Arrays.equals(bytes, new byte[bytes.length])) {
            // 累计空数据次数
            ++emptyCount;
            PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            // 累计超过一定数量后退出
            if (emptyCount >= 5) {
                PrinterConstants.errorOccurred = true;
                handleException(new PrinterException(5632));
                return true;
            }
        } else {
            // 数据需要连贯
            emptyCount = 0;
        }

        // handleException above may just have set the error state, so the state is checked again.
        if (printState.get() == 0
                || printState.get() == 3
                || printState.get() == 4) {
            return false;
        }

        // 先找到0x55 0x55 0xb3的位置
        int index = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.K1);
        try {
            // Reply layout from the header: length at offset 3, page at 4-5, batch at 6, free
            // packets at 8-9, error at 10 and pause at 11. Each field is read only when the reply
            // is long enough.
            if (index != -1
                    && bytes[index] == (byte) 0x55
                    && bytes[index + 1] == (byte) 0x55
                    && bytes[index + 2] == (byte) 0xb3) {
                // 数据长度
                int dataLength = bytes[index + 3];
                // 判断"包是否完整"
                int tailIndex = index + dataLength;
                // 如果包不完整，则继续等待
                if (bytes[tailIndex + 5] != (byte) 0xaa
                        || bytes[tailIndex + 6] != (byte) 0xaa) {
                    PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(bytes));
                    // 防阻塞
                    if (printState.get() == 1
                            && recordTimeout) {
                        // 超时次数
                        ++timeoutCount;
                    }
                    return false;
                }

                // 剩余空间包数，高字节在前
                if (bytes.length > index + 9) {
                    // Big-endian and unsigned: 0x01 0x90 gives 256 + 144 = 400 free packets.
                    this.sparePacket = ByteUtil.byte2int(bytes[index + 8]) << 8;
                    this.sparePacket += ByteUtil.byte2int(bytes[index + 9]);
                    PrintLogger.debug("ProtocolV3PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                }

                // 打印进度
                if (bytes.length > index + 6) {
                    int low = ByteUtil.byte2int(bytes[index + 5]);
                    int high = bytes[index + 4];
                    int page = (high << 8) + low;
                    int batch = ByteUtil.byte2int(bytes[index + 6]);
                    if (batch != lastBatch) {
                        lastBatch = batch;
                        timeoutCount = 0;
                    }
                    if (page != lastPage) {
                        timeoutCount = 0;
                        PrintLogger.info("ProtocolV3PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                        // 本次打印的页数
                        int times = page - lastPage;
                        lastPage = page;
                        PrintLogger.info("ProtocolV3PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                        // The loop also checks for null because the current task can be cleared
                        // inside it once the queue runs out.
                        if (pagePrintTask != null) {
                            for (int i = 0; i < times && pagePrintTask != null; i++) {
                                pagePrintTask.advance();
                                totalQuantity--;
                                PrintLogger.info("ProtocolV3PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                HashMap<String, Object> map = new HashMap<>();
                                map.put("time", 0);
                                onPageReceived(map, bytes, index, dataLength);
                                notifyProgressWithData(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex(), map);
                                if (pageCallbackEnabled) {
                                    PrintData pageData = (PrintData) pagePrintTask.data;
                                    notifyRibbonUsed(
                                            (pageData.rotation == 90
                                                    || pageData.rotation == 270)
                                                    ? pageData.widthMm : pageData.heightMm
                                    );
                                }
                                if (pagePrintTask.isFinished()) {
                                    pendingTasks.remove(pagePrintTask);
                                    if (pendingTasks.size() > 0) {
                                        pagePrintTask = pendingTasks.get(0);
                                    } else {
                                        // Under the lock the current task is cleared, then the
                                        // queue is checked again, so a task added meanwhile by
                                        // sendPageData becomes current.
                                        synchronized (waitProgressLock) {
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
                // 打印暂停
                if (bytes.length > index + 11) {
                    // Pause and error bytes are read after the page progress, so pages printed
                    // before an error are still reported.
                    pauseStatus = bytes[index + 11];
                }
                if (bytes.length > index + 10) {
                    int errorState = bytes[index + 10];
                    // 先处理异常
                    if (errorState > 0) {
                        // A non-zero error byte becomes code errorState << 8, e.g. 3 gives 768.
                        handlePrinterError(new PrinterException(errorState << 8));
                        return true;
                    }
                }
            }
        } catch (IndexOutOfBoundsException ignore) {
        }

        // 其他异常应答
        int requestIndex = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.N1);
        // A reply with header 0x55 0x55 0xdb carries an error code at offset 4, shifted by 8 the
        // same way.
        if (requestIndex != -1
                && bytes.length > requestIndex + 4
                && bytes[requestIndex] == (byte) 0x55
                && bytes[requestIndex + 1] == (byte) 0x55
                && bytes[requestIndex + 2] == (byte) 0xdb
        ) {
            handleException(new PrinterException(bytes[requestIndex + 4] << 8));
            return true;
        }

        // Runs after any reset above, so timeoutCount counts the polls made while printing since
        // the last page or batch change.
        if (printState.get() == 1 && recordTimeout) {
            // 超时次数
            ++timeoutCount;
        }

        // Once timeoutCount passes super.maxTimeoutCount polls without progress, the job fails with
        // 5644.
        if (timeoutCount > super.maxTimeoutCount) {
            PrintLogger.debug("ProtocolV3PrinterTask", "waitProgressAlways", "超时抛出异常：");
            PrinterConstants.errorOccurred = true;
            throw new PrinterException(5644);
        }
        return false;
    }

    /**
     * Device-reported error states go through here; by default they are handled like any other
     * exception.
     */
    public void handlePrinterError(PrinterException e) {
        handleException(e);
    }

    public void setWriteChunk(int chunkSize, int delay) {
        // A zero chunk size becomes 200, and a delay of 0 selects the single-write path.
        this.writeChunkSize = chunkSize == 0 ? 200 : chunkSize;
        this.writeDelay = delay;
    }

    @Override
    public void handleException(PrinterException e) {
        if (System.currentTimeMillis() - lastResumeTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (printState.get() == 3) {
            PrintLogger.info("ProtocolV3PrinterTask", "handleException", "取消后抛异常return:");
            return;
        }
        PrinterConstants.errorOccurred = true;
        if (printState.get() == 4) {
            return;
        }
        printState.set(4);
        super.handleException(e);
    }

    public void setDataCallBack(NeedDataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /**
     * Called once per advanced page with a map already holding "time" = 0, the raw reply, the
     * header index and the data length, before notifyProgressWithData sends that map on.
     */
    public void onPageReceived(HashMap map, byte[] reply, int index, int len) {
    }
}
