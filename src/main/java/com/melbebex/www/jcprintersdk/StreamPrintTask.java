/*
 * Sends one label page at a time to the printer over the shared streams and then polls the input
 * stream for printed-count responses. Each response advances the shared ProgressTracker and
 * reports progress. printPage, pause and cancelJob share printState, lock, progressMarker (the
 * last page number reported) and resumeMarker (the page at which printing paused). They hand
 * control to each other by changing the state and by the short lock.wait calls inside the polling
 * loops, which release the monitor. printPage sends the start-job command only while the state is
 * 0, and it sends page commands only while the state is 1.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPrintTask extends LabelPrintTask {


    public static volatile StreamPrintTask instance;

    /**
     * Double-checked locking on a volatile field, so concurrent first callers share one instance.
     */
    public static LabelPrintTask getInstance() {
        if (instance == null) {
            synchronized (StreamPrintTask.class) {
                if (instance == null) {
                    instance = new StreamPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLogger.debug("y3", "cancelJob", "begin");
        boolean result;
        try {
            // Taking the lock waits until a running printPage releases it in one of its lock.wait
            // calls.
            synchronized (lock) {
                // Leaving state 1 ends the loop in waitProgressAndLogRemain, so a running printPage
                // stops reading progress.
                printState.set(3);

                // This flag is set before waiting, so DataSend can act on the cancel while
                // waitEndPrintPage runs.
                DataSend.sCancelJob = true;
                try {
                    result = waitEndPrintPage(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLogger.debug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    // Runs even when waiting fails, so one thread blocked on the lock is woken
                    // either way.
                    lock.notify();
                }
                printState.set(0);
                resumeMarker = 0;
                progressMarker = 0;
            }
        } finally {
            // The outer finally clears the ignored errors, the tracker and the markers even when a
            // PrinterException leaves the block, so a later job starts from clean state.
            DataProcess.setIgnoredErrors(new byte[0]);
            pagePrintTask = null;
            PrintStateManager.getInstance().setIdle(true);
            resumeMarker = 0;
            progressMarker = 0;
            PrintLogger.debug("y3", "cancelJob", "end");
        }
        return result;
    }

    @Override
    public void printPage() {
        PrintLogger.debug("y3", "printPage", "begin");
        try {
            PrintStateManager.getInstance().setIdle(false);
            // 打印期间忽略错误码10
            DataProcess.setIgnoredErrors(new byte[]{10});
            if (printState.get() == 0) {
                sendStartJob();
            }
            if (printState.get() == 1) {
                synchronized (lock) {
                    // 打印进行中
                    checkPageStatus();

                    // Order matters: page start, height, copy count, raster data, then page end,
                    // all under the lock so pause and cancel cannot interleave commands.
                    sendPageStart();
                    sendPageHeight(currentPage);

                    sendPrintTimes(pagePrintTask.remain);

                    sendPageData(currentPage);

                    sendEndPage();

                    waitProgressAndLogRemain();
                    // A pause or cancel that arrived during polling gets a short window on the
                    // lock before printPage returns.
                    if (printState.get() == 2 || printState.get() == 3) {
                        try {
                            lock.wait(10);
                        } catch (Exception ignored) {
                        }
                    }
                }

            }

        } catch (JCPrinter.PrinterException caught) {
            // State 4 makes the polling loops exit and lets a later pause take its early path.
            printState.set(4);
            handleException(caught);
        } finally {
            synchronized (lock) {
                // Wakes every thread waiting on the lock, whether printPage ended normally or
                // through an exception.
                lock.notifyAll();
            }
            PrintLogger.debug("y3", "printPage", "end");
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLogger.debug("d4", "pause", "begin");

        // After an error nothing is sent to the printer; the state only moves to 2 and the pause
        // is reported as successful.
        if (printState.get() == 4) {
            printState.set(2);
            PrintStateManager.getInstance().setIdle(true);
            callback.onPause(true);
            PrintLogger.debug("d4", "pause", "end");
            return;
        }
        // 当前已打出页，即暂停页码
        this.resumeMarker = progressMarker;
        if (printState.get() == 2) {
            return;
        }
        // Leaving state 1 ends waitProgressAndLogRemain, so printPage frees the lock for the block
        // below.
        printState.set(2);
        synchronized (lock) {
            // 检测最后一页是否打印完成
            waitLastProgressResponseQuietly();

            // The pause succeeds only if both cancel and end job are accepted; only then is the
            // printer marked idle.
            if (!sendCancelPrint()) {
                callback.onPause(false);
            } else if (sendEndJob()) {
                callback.onPause(true);
                PrintStateManager.getInstance().setIdle(true);
            } else {
                callback.onPause(false);
            }
        }
        PrintLogger.debug("d4", "pause", "end");
    }

    @Override
    public int waitPrintQuantity(InputStream inputStream) {
        try {
            return waitPageNumberResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }

    }

    @Override
    public int readQuantityResponse(InputStream inputStream) {
        try {
            waitForDataUnlessPaused(inputStream, 0, 0);
            byte[] bytes = new byte[inputStream.available()];
            DataSend.readData(inputStream, bytes);
            //check abnormal
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(bytes, DataGenerator.generateAbnormalResponse(i))) {
                    PrintConstants.hasAbnormalResponse = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            // Reached only when no abnormal pattern matched; the bytes are parsed as a printed
            // count.
            return parsePrintQuantity(bytes);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    private int waitPageNumberResponse(InputStream inputStream, int waitCount, int size) throws IOException {
        PrintLogger.debug("d4", "waitPrintQuantityResponse", "begin");
        while (size == 0 && printState.get() != 4) {
            PrintLogger.debug("d4", "waitPrintQuantityResponse", "currentPage:" + progressMarker + "  pausePage:" + this.resumeMarker);
            // Once a page past the pause point has been reported, nothing more is awaited: with
            // resumeMarker 3 and progressMarker 4 it returns -1 at once.
            if (progressMarker > 0 && progressMarker > this.resumeMarker) {
                return -1;
            }
            inputStream.available();
            waitCount++;
            try {
                // Polls every 100 ms, so the 101st try (about 10 s) throws 5644.
                if (waitCount > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100);
                int num = readPageNumber(inputStream);
                // A negative parse means no count yet, so polling goes on; any non-negative
                // number, zero included, is stored and returned.
                if (num < 0) {
                    size = 0;
                } else {
                    this.progressMarker = num;
                    PrintLogger.debug("d4", "waitPrintQuantityResponse", "end");
                    return num;
                }
            } catch (InterruptedException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLogger.debug("d4", "waitPrintQuantityResponse", "end");
        return -1;
    }


    private int readPageNumber(InputStream inputStream) {
        try {
            // Reads only what is already buffered without waiting, so the array may be empty and
            // the parser decides what that means.
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);

            //check abnormal
            for (int i = 1; i <= 8; i++) {
                if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(i))) {
                    PrintConstants.hasAbnormalResponse = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            return parsePrintQuantity(response);
        } catch (IOException ex) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 等待最后一页接收成功信息
     */
    private void waitLastProgressResponseQuietly() {
        PrintLogger.debug("d4", "waitLastProgressResponse", "begin");
        // cancelJob clears the field outside the lock, so the task is read once.
        final ProgressTracker pagePrintTask = this.pagePrintTask;
        try {
            // Drains responses for copies still in flight: each positive page number advances the
            // tracker, and the first non-positive result ends the loop.
            while (pagePrintTask != null && !pagePrintTask.isFinished()) {

                synchronized (lock) {
                    int page = waitPrintQuantity(inputStream);
                    if (page > 0) {
                        pagePrintTask.advance();

                        PrintLogger.debug("d4", "waitLastProgressResponse", "onProgress:" + pagePrintTask.getQuantityIndex());
                        notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());
                        try {
                            lock.wait(10);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        break;
                    }

                }
            }
        } catch (JCPrinter.PrinterException caught) {
            // 出错时停止等待
        }
        PrintLogger.debug("d4", "waitLastProgressResponse", "end");
    }

    private void waitProgressAndLogRemain() {
        PrintLogger.debug("y3", "waitProgressResponse", "begin");
        // cancelJob clears the field outside the lock, so the task is read once.
        final ProgressTracker pagePrintTask = this.pagePrintTask;
        // Stops as soon as the state leaves 1, so pause and cancelJob break this loop simply by
        // setting a new state.
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState.get() == 1) {
            synchronized (lock) {
                int page = readQuantityResponse(inputStream);
                if (page > 0) {
                    progressMarker = page;

                    PrintLogger.debug("d4", "waitProgressResponse", "收到页码后，剩余张数：" + pagePrintTask.remain);

                    pagePrintTask.advance();
                    PrintLogger.debug("y3", "waitProgressResponse", "onProgress:" + pagePrintTask.getQuantityIndex());
                    notifyProgress(pagePrintTask.getPageIndex(), pagePrintTask.getQuantityIndex());

                }
                try {
                    // Waiting on the lock releases it, even though printPage also holds it, which
                    // is how pause and cancelJob get in between reads.
                    lock.wait(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        PrintLogger.debug("y3", "waitProgressResponse", "剩余张数：" + pagePrintTask.remain + "  当前份数:" + this.printQuantity + " 当前页数:" + this.pageIndex);

        PrintLogger.debug("y3", "waitProgressResponse", "end");
    }

    private void waitForDataUnlessPaused(InputStream inputStream, int waitCount, int length) throws IOException {
        // Returns as soon as bytes are available, or at once on state 4, or on state 2 when
        // nothing is buffered, so a pause does not block here.
        while (length == 0) {
            int state = printState.get();
            if (state == 4) {
                break;
            }
            length = inputStream.available();
            if (length == 0) {
                if (state == 2) {
                    break;
                }
            }
            waitCount++;
            try {
                // Polls every 10 ms, so more than 1000 empty tries (about 10 s) throw 5644;
                // interrupts are ignored and polling continues.
                if (waitCount > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

}
