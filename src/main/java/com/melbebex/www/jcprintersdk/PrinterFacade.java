/*
 * Wraps one JCPrinter behind a process-wide singleton and runs each print job on its own
 * single-thread executor. startPrint or startPrintCopies creates the executor and queues
 * startPrintJob on it. While that executor is live, commitData calls go straight to the printer.
 * endJob or cancelJob queue endPrint or cancelPrint behind the start task and then shut the
 * executor down, which rejects later commitData calls until the next start. The remaining methods
 * delegate directly to the printer or to UdpUtil.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterFacade {
    /**
     * Set once by getInstance, so the callback passed to any later getInstance call is ignored.
     */
    public static PrinterFacade instance;
    /**
     * Static, so it is shared by every PrinterFacade object. commitData and endJob treat a null or
     * shut-down executor as meaning no job is running.
     */
    public static ExecutorService jobExecutor;
    public final JCPrinter printer;
    /**
     * Set to 1 when a start task begins running; nothing in this class reads it or resets it.
     */
    public int jobState;

    /**
     * The JCPrinter built here, with the connect callback, stays for the whole life of this
     * object.
     */
    public PrinterFacade(Callback connectCallback) {
        printer = new JCPrinter(connectCallback);
    }

    public static PrinterFacade getInstance(Callback connectCallback) {
        if (instance == null) {
            synchronized (PrinterFacade.class) {
                if (instance == null) {
                    instance = new PrinterFacade(connectCallback);
                }
            }
        }
        return instance;
    }


    public void disconnect() {
        printer.close();
    }

    /**
     * Passes ssid and password to configureBluetoothNetwork and returns its int result unchanged.
     */
    public int sendCommand(String ssid, String password) {
        return printer.configureBluetoothNetwork(ssid, password);
    }

    /**
     * Returns the int result of connectByAddress unchanged.
     */
    public int queryInfo(String address) {
        return printer.connectByAddress(address);
    }

    /**
     * Returns the int result of connectWifi for the address and port unchanged.
     */
    public int applySetting(String address, int port) {
        return printer.connectWifi(address, port);
    }

    public void searchPrinters(ScanCallback scanCallback) {
        UdpUtil.search(scanCallback, 5);
    }

    public void startPrintCopies(final int density, final int paperType, final int printMode, final int colorMode, final PrintCallback startPrintCallback) {
        PrintLogger.info("b", "startJob", "SDK测试-进入方法");
        // Each start creates a new single-thread pool and overwrites jobExecutor. A previous pool
        // is shut down, so its thread ends once its queued tasks have run.
        if (jobExecutor != null) {
            jobExecutor.shutdown();
        }
        jobExecutor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());

        jobExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on the pool thread, so startPrintJob is never called on the caller's
                // thread.
                jobState = 1;

                try {
                    // colorMode fills the slot that startPrint passes as 0.
                    getPrinter(PrinterFacade.this).startPrintJob(density, paperType, printMode, true, colorMode, 0, startPrintCallback);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    PrintLogger.warn("b", "startJob", "something is null, maybe it is disconnected");
                    // A NullPointerException from the start call is reported as onError(9, 3)
                    // instead of being thrown; other exceptions are not caught here.
                    startPrintCallback.onError(9, 3);
                }
            }
        });
    }

    public void startPrint(final int density, final int paperType, final int printMode, final PrintCallback startPrintCallback) {
        PrintLogger.info("b", "startJob", "SDK测试-进入方法");
        // This is the same executor swap as in startPrintCopies: the old pool is shut down and
        // replaced before the start task is queued.
        if (jobExecutor != null) {
            jobExecutor.shutdown();
        }
        jobExecutor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());

        jobExecutor.execute(new Runnable() {
            @Override
            public void run() {
                jobState = 1;

                try {
                    getPrinter(PrinterFacade.this).startPrintJob(density, paperType, printMode, true, 0, 0, startPrintCallback);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    PrintLogger.warn("b", "startJob", "something is null, maybe it is disconnected");
                    startPrintCallback.onError(9, 3);
                }
            }
        });
    }

    /**
     * The finally block calls shutdownNow whether cancelPrint succeeds or fails, so later
     * commitData calls only log a warning until a new start.
     */
    public boolean cancelJob() {
        PrintLogger.debug("b", "cancelJob", "begin");

        try {
            List<Callable<Boolean>> callables = new ArrayList<>();

            Callable<Boolean> cancelTask = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return getPrinter(PrinterFacade.this).cancelPrint();
                }
            };

            callables.add(cancelTask);
            // cancelPrint runs on the job's single-thread pool, so it waits behind the start task,
            // for up to 30 s. Any exception, including timeout or a null pool, calls
            // resetPrintState and returns false.
            return jobExecutor.invokeAny(callables, 30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            PrintLogger.debug("b", "cancelJob", e);
            printer.resetPrintState();
        } finally {
            if (jobExecutor != null) {
                jobExecutor.shutdownNow();
            }
        }

        // Reached only after an exception, because a normal invokeAny result returns earlier; this
        // log line and the false result always follow the catch.
        PrintLogger.debug("b", "cancelJob", "end");
        return false;
    }

    public void setDensity(int density) {
        printer.setDensity(density);
    }

    public void commitData(List<String> printerImageProcessingDataList, List<String> printTemplateProps) {
        PrintLogger.info("b", "commitData", "SDK-进入提交数据方法");

        // Data is committed on the caller's thread, not through the executor. The executor check
        // only tells whether a job was started and not yet ended or cancelled.
        if (jobExecutor != null && !jobExecutor.isShutdown()) {
            ArrayList<String> epcList = new ArrayList<>();
            // A string whose JSON fails to parse, or lacks printerImageProcessingInfo, adds
            // nothing. epcList can then be shorter than printTemplateProps and its indices stop lining up. A
            // missing "epc" adds "".
            for (String string : printTemplateProps) {
                try {
                    JSONObject object = new JSONObject(string);
                    JSONObject result = object.getJSONObject("printerImageProcessingInfo");
                    if (result == null) continue;

                    if (result.has("epc")) {
                        epcList.add(result.getString("epc"));
                    } else {
                        epcList.add("");
                    }
                } catch (JSONException e) {
                }

            }

            PrintLogger.info("b", "commitData", "SDK测试-线程池调用");
            // The two input lists and the freshly built epcList go to commitTextData together.
            printer.commitTextData(printerImageProcessingDataList, printTemplateProps,epcList);
        } else {
            PrintLogger.warn("b", "pausePrint", "failed to pause cause of not startjob");
        }
    }

    public void commitData(int header, Bitmap bitmap, float width, float height, int blackPoint, int zoomPointX, int zoomPointY, int widthScale, int heightScale, String epc) {
        // The bitmap path uses the same job check, so calling it before a start or after endJob or
        // cancelJob only logs a warning.
        if (jobExecutor != null && !jobExecutor.isShutdown()) {
            PrintLogger.debug("JCPrinter", "commitData", "");
            printer.commitBitmapData(header, bitmap, width, height, blackPoint, zoomPointX, zoomPointY, widthScale, heightScale, epc);
        } else {
            PrintLogger.warn("b", "pausePrint", "failed to pause cause of not startjob");
        }
    }

    public boolean endJob() {
        PrintLogger.info("b", "endJob", "call method");
        boolean result = false;
        try {
            List<Callable<Boolean>> callables = new ArrayList<>();

            Callable<Boolean> endTask = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return getPrinter(PrinterFacade.this).endPrint();
                }
            };

            callables.add(endTask);
            // Waits up to 14 s. Without a started job, or on any of the caught exceptions, the
            // result stays false.
            result = jobExecutor != null && jobExecutor.invokeAny(callables, 14, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException e) {
            PrintLogger.debug("b", "endJob", e);
        } finally {
            // Runs whether or not endPrint succeeded, so the job is always closed to further
            // commitData calls after endJob.
            if (jobExecutor != null && !jobExecutor.isShutdown()) {
                jobExecutor.shutdownNow();
            }
        }

        return result;
    }

    public float getPrintWidth() {
        return printer.getPaperWidth();
    }

    public PaperInfo getPaperInfo() {
        return printer.getPaperInfo();
    }

    public HashMap getHistory() {
        return printer.getHistory();
    }

    public int getPrintedCount() {
        return printer.getPrintedCount();
    }

    public boolean canUseFeature() {
        // Name prefixes are checked first and the driver type second; only a printer that passes
        // both is asked isRfidSupported. For example, a name starting with "B3S" returns false
        // without the driver being read.
        if (printer.getPrinterName().startsWith("B21") || printer.getPrinterName().startsWith("B3S") || printer.getPrinterName().startsWith("A8") || printer.getPrinterName().startsWith("S6")) {
            return false;
        } else if (printer.printerDriver instanceof ProtocolV4PrinterConfig) {
            return false;
        } else {
            return printer.isRfidSupported();
        }
    }

    public boolean initialize(Application application) {
        return printer.setApplication(application);
    }

    /**
     * Static accessor that the queued tasks use to reach the printer of the enclosing facade.
     */
    public static JCPrinter getPrinter(PrinterFacade printerFacade) {
        return printerFacade.printer;
    }
}
