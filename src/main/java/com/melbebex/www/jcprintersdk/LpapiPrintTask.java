/*
 * Drives label printing through the LPAPI library inside the PrintTaskBase job lifecycle. There
 * are two routes: commitJob turns a template into one bitmap and commits it once per copy, while
 * commitData hands a ProgressTracker page to printPage. printPage commits and then waits on lock
 * until onPrintSuccess, a pause, a resume or a cancel wakes it, or until 30 seconds pass. The
 * calls coordinate through shared fields: jobStatus (1 running, 2 paused, 4 after an LPAPI error,
 * 0 ended or cancelled), printState (1 committed and waiting, 2 succeeded, 0 failed),
 * needCommitData and cancelled.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.dothantech.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LpapiPrintTask extends PrintTaskBase {

    public LPAPI lpapi;

    /**
     * Only onPrintSuccess sets this true; both startJob overloads and commitJob clear it, and
     * cancelPrint polls it.
     */
    public boolean printSuccess;

    /**
     * printPage sets 1 before each commit, onPrintSuccess sets 2 and handleException sets 0;
     * pausePrint waits while it is 1.
     */
    public int printState;
    /**
     * Decides whether printPage's next loop pass sends the page again; it is cleared only after a
     * wait that ends with no success or error reported.
     */
    public boolean needCommitData;

    public ProgressTracker pageTask;

    /**
     * The sentinel -100 means no density has been chosen, so commitJob sends only the gap setting;
     * setPrintDensity always replaces it with a value from 0 to 14.
     */
    public int printDensity = -100;//默认值

    /**
     * Used both to turn bitmap pixels into millimetres and to turn the device width into dots.
     */
    public int dotsPerMm = 8;   // 默认每毫米8点

    public LpapiPrintTask(LPAPI lpapi) {
        this.lpapi = lpapi;
        pageTask = null;
        printState = 0;
        needCommitData = true;
    }

    /**
     * Negative inputs are left out of the bundle, so the printer's own setting applies; for
     * example, gapType -1 and density 5 give a bundle holding only PRINT_DENSITY 5, and
     * printDensity -100 is never sent.
     */
    public final Bundle createDensityBundle(int gapType, int density) {
        Bundle printProperty = new Bundle();
        if (gapType >= 0) {
            printProperty.putInt("GAP_TYPE", gapType);
        }
        if (density >= 0) {
            printProperty.putInt("PRINT_DENSITY", density);
        }
        return printProperty;
    }

    public final Bundle createGapBundle(int gapType) {
        Bundle gapProperty = new Bundle();
        if (gapType >= 0) {
            gapProperty.putInt("GAP_TYPE", gapType);
        }
        return gapProperty;
    }


    /**
     * Only the second offset is computed, as a trim from the right side measured against the
     * device width in dots; the other three are always 0.
     */
    @Override
    public int[] getTrimmingOffsets(int rotation, int width, int height, int dotsPerMm) {
        return new int[]{0, BitmapFileUtils.getTrimming(rotation, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getDeviceWidthDots()), 0, 0};
    }

    @Override
    public boolean cancelJob(OutputStream devOutputStream, InputStream devInputStream, PrintCallback callback) {
        return cancelPrint();
    }

    /**
     * Cancels in LPAPI, then polls printSuccess up to 100 times at 10 ms each, about one second in
     * all, and returns whether a success arrived in that window. Interrupts during the sleep are
     * ignored.
     */
    @Override
    public boolean cancelPrint() {
        super.cancelPrint();
        lpapi.cancel();
        jobStatus = 0;
        // Clearing pageTask and setting jobStatus to 0 both end printPage's loop once notifyAll
        // below wakes it from its wait.
        pageTask = null;

        int retryTimes = 0;
        boolean succeeded = false;
        while (retryTimes < 100) {
            if (this.printSuccess) {
                succeeded = true;
                break;
            }
            retryTimes++;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        jobStatus = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
        PrintLogger.debug("h4", "cancelPrint", "end");
        cancelled = true;
        return succeeded;
    }

    /**
     * Runs printPage on the calling thread, so this call returns only when that page loop exits.
     */
    @Override
    public void commitData(ProgressTracker pageTask, String softwareVersion, String hardwareVersion) {
        this.pageTask = pageTask;
        printPage();
    }

    /**
     * The checks run in order: an invalid template reports 1540, a null parse result returns with
     * no report from this method, and a null bitmap reports 1538.
     */
    @Override
    public void commitJob(String sourceFilePath, String templateData, String templateChildData, OutputStream outputStream, InputStream inputStream) {
        printSuccess = false;
        if (!isTemplateValid(sourceFilePath, templateData)) {
            notifyError(1540);
            return;
        }
        JSONObject templateJson = parseTemplate(sourceFilePath, templateData);
        if (templateJson == null) {
            return;
        }
        Bitmap bitmap = BitmapFileUtils.genBitmap(sourceFilePath, templateJson.toString());
        if (bitmap == null) {
            notifyError(1538);
            return;
        }
        // The int cast drops fractional millimetres before the sizes are passed to LPAPI.
        int mm_width = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int mm_height = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());
        if (mm_width < 0 || mm_height < 0) {
            notifyError(1540);
            return;
        }
        try {
            double labelWidthMm = mm_width;
            double labelHeightMm = mm_height;

            // The job starts once and then each copy draws and commits the same bitmap; the
            // cancelled flag, which handleException also sets, is checked before every copy, and
            // the quantity is read again from templateData on each pass.
            lpapi.startJob(labelWidthMm, labelHeightMm, 0);

            for (int i = 0; i < getPrintQuantity(templateData) && !cancelled; i++) {
                lpapi.drawBitmap(bitmap, 0.0, 0.0, labelWidthMm, labelHeightMm);
                // While no density has been set only the gap type is sent; after setPrintDensity
                // the density goes with every copy.
                if (printDensity == -100) {
                    lpapi.commitJobWithParam(createGapBundle(labelType));
                } else {
                    lpapi.commitJobWithParam(createDensityBundle(labelType, printDensity));
                }
            }
        } catch (JSONException e) {
            // This goes straight to printCallback and not through reportError, which checks for
            // null.
            printCallback.onError(1540);
        }
    }


    /**
     * If the job is already running, this only reports success again. Otherwise it sets jobStatus
     * to 1 and wakes one waiter on lock.
     */
    @Override
    public void resume(InputStream devIn, OutputStream devOut) {
        if (jobStatus == 1) {
            if (printCallback != null) {
                printCallback.onResume(true);
            }
            return;
        }
        jobStatus = 1;
        if (printCallback != null) {
            printCallback.onResume(true);
        }
        PrintLogger.debug("DetongPrintTask", "resume", "resume  true");
        synchronized (lock) {
            PrintLogger.debug("DetongPrintTask", "resume", "resume  notify");
            lock.notify();
        }
    }

    /**
     * Clears printSuccess and cancelled and marks the job running, after the base class has set up
     * the callback.
     */
    @Override
    public void startJob(PrintCallback callback) {
        super.startJob(callback);
        printSuccess = false;
        jobStatus = 1;
        cancelled = false;
    }

    public final void reportError(int errorCode) {
        if (printCallback == null) {
            return;
        }
        printCallback.onError(errorCode);
    }

    /**
     * Unlike the one-argument overload, this does not call the superclass; it only stores the
     * callback and resets the same three fields.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream devIn, OutputStream devOut) {
        printCallback = callback;
        printSuccess = false;
        jobStatus = 1;
        cancelled = false;
    }

    /**
     * After an LPAPI error (jobStatus 4), it switches straight to paused, wakes the waiting
     * printPage and forces a new commit on resume. Otherwise it waits up to 3000 × 10 ms, which is
     * 30 seconds, for an in-flight commit (printState 1) to finish before marking the job paused.
     */
    @Override
    public void pausePrint() {
        if (jobStatus == 4) {
            jobStatus = 2;
            synchronized (lock) {
                lock.notify();
            }
            needCommitData = true;
            if (printCallback != null) {
                printCallback.onPause(true);
            }
            return;
        }
        int timesSlept = 0;
        while (printState == 1 && ++timesSlept <= 3000) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
        jobStatus = 2;
        PrintLogger.debug("DetongPrintTask", "pausePrint", "pause  begin");
        synchronized (lock) {
            PrintLogger.debug("DetongPrintTask", "pausePrint", "pause  true");
            if (printCallback != null) {
                printCallback.onPause(true);
            }
        }
    }

    /**
     * Requires pageTask to be set and to carry a Bitmap. The page is sized and drawn once, and
     * then the loop commits it again only while needCommitData is true. The loop stops when the
     * tracker reports finished, when cancelPrint clears pageTask, or when jobStatus is no longer
     * 1.
     */
    public final void printPage() {
        Bitmap bmp = (Bitmap) pageTask.data;

        int mm_width = (int) UnitConversionUtil.pix2mm(bmp.getWidth(), getDotsPerMm());
        int mm_height = (int) UnitConversionUtil.pix2mm(bmp.getHeight(), getDotsPerMm());

        if (mm_width < 0 || mm_height < 0) {
            notifyError(1540);
            return;
        }
        double pageWidthMm = mm_width;
        double pageHeightMm = mm_height;
        lpapi.startJob(pageWidthMm, pageHeightMm, 0);

        lpapi.drawBitmap(bmp, 0.0, 0.0, pageWidthMm, pageHeightMm);
        needCommitData = true;
        while (pageTask != null && !pageTask.isFinished()) {
            if (jobStatus != 1) {
                break;
            }
            PrintLogger.debug("h4", "printPage", "begin");

            synchronized (lock) {
                // A pause seen inside the lock wakes the other waiter and leaves the loop without
                // committing.
                if (jobStatus == 2) {
                    lock.notify();
                    break;
                }

                printState = 1;
                if (needCommitData) {
                    // This always uses the density bundle; while printDensity is still -100 the
                    // negative value is left out, so only the gap type is sent.
                    lpapi.commitJobWithParam(createDensityBundle(labelType, printDensity));
                }
                PrintLogger.debug("h4", "printPage", "wait for progress  needCommitNewData:" + needCommitData);
                try {
                    lock.wait(30000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // printState is still 1 only if neither onPrintSuccess nor handleException ran
                // during the wait, for example after a timeout or a resume notify. In that case
                // the page is not sent again, to avoid printing it twice.
                if (printState == 1) {
                    needCommitData = false;
                }
            }
            PrintLogger.debug("h4", "printPage", "end");
        }
        PrintLogger.debug("h4", "printPage", "exit print loop");
    }

    /**
     * Treats deviceWidth as millimetres; for example, 48 × 8 dots per mm gives 384 dots.
     */
    @Override
    public int getDeviceWidthDots() {
        return lpapi.getPrinterInfo().deviceWidth * dotsPerMm;
    }

    @Override
    public ProgressTracker getPagePrintTask() {
        return pageTask;
    }

    public void setDotsPerMm(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    @Override
    public int getDotsPerMm() {
        return dotsPerMm;
    }

    /**
     * Progress is kept in the ProgressTracker, so this task always reports page index 0.
     */
    @Override
    public int getPageIndex() {
        return 0;
    }


    /**
     * Maps caller types 1, 2 and 3 to LPAPI gap values 2, 3 and 0. Any other value returns -3 and
     * leaves labelType unchanged.
     */
    public int setGapType(int type) {
        if (type == 1) {
            super.labelType = 2;
            return 0;
        }
        if (type == 2) {
            super.labelType = 3;
            return 0;
        }
        if (type == 3) {
            super.labelType = 0;
            return 0;
        }
        return -3;
    }

    /**
     * Ends the LPAPI job and marks the task idle, ignoring the streams and callback.
     */
    @Override
    public boolean endJob(OutputStream devOutputStream, InputStream devIn, PrintCallback callback) {
        lpapi.endJob();
        jobStatus = 0;
        return true;
    }

    /**
     * Turns a 1-based level into LPAPI's 0 to 14 range: 3 becomes 2, 20 is capped at 14, and 0 or
     * a negative value becomes 0. The method always returns 0.
     */
    public int setPrintDensity(int density) {
        printDensity = Math.max(Math.min(density - 1, 14), 0);
        return 0;
    }


    /**
     * Rounds up whenever any fraction above 1e-10 remains: 10.2 mm × 8 = 81.6, which becomes 82,
     * while 10 mm gives exactly 80.
     */
    @Override
    public int mm2Pix(double mm) {
        double dotWidth = mm * getDotsPerMm();

        return (int) (dotWidth - Math.floor(dotWidth) >= 1.0E-10D ? (int) dotWidth + 1 : dotWidth);
    }

    /**
     * Records a successful commit: it advances the tracker, reports progress with an empty map,
     * and wakes printPage so its loop can check isFinished and commit the next copy, because
     * needCommitData is true again.
     */
    public void onPrintSuccess() {
        PrintLogger.info("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");
        printSuccess = true;
        printState = 2;
        needCommitData = true;

        if (pageTask != null) {
            pageTask.advance();
            if (printCallback != null) {
                PrintLogger.info("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + pageTask.toString());
                printCallback.onProgress(pageTask.getPageIndex(), pageTask.getQuantityIndex(), new HashMap<>());
            }
        }
        synchronized (lock) {
            PrintLogger.info("DetongPrintTask", "onPrintSuccess", "notify");
            lock.notify();
        }
    }

    /**
     * Records an LPAPI failure, then turns the error name into an index and the index into an SDK
     * error code. jobStatus 4 stops printPage at its next check and lets pausePrint go straight to
     * paused. Without a callback it returns before cancelled is touched.
     */
    public void handleException(Object errorInfo) {
        needCommitData = true;
        jobStatus = 4;
        printState = 0;
        if (printCallback == null) {
            return;
        }
        String errString = errorInfo.toString();
        PrintLogger.info("DetongPrintTask", "handleException", "on errorInfo " + errString);
        int errorIndex = -1;
        switch (errString) {
            case "IsRotating":
                errorIndex = 1;
                break;
            case "VolTooLow":
                errorIndex = 2;
                break;
            case "VolTooHigh":
                errorIndex = 3;
                break;
            case "TphNotFound":
                errorIndex = 4;
                break;
            case "TphTooHot":
                errorIndex = 5;
                break;
            case "TphTooCold":
                errorIndex = 6;
                break;
            case "TphOpened":
                errorIndex = 7;
                break;
            case "CoverOpened":
                errorIndex = 8;
                break;
            case "No_Paper":
                errorIndex = 9;
                break;
            case "No_Ribbon":
                errorIndex = 10;
                break;
            case "Unmatched_Ribbon":
                errorIndex = 11;
                break;
            case "Usedup_Ribbon":
                errorIndex = 12;
                break;
            case "Usedup_Ribbon2":
                errorIndex = 13;
                break;
            case "Cancelled":
                errorIndex = 14;
                break;
            case "Timeout":
                errorIndex = 15;
                break;
            case "Other":
                errorIndex = 16;
                break;
            // IsPrinting maps to index 0, and a name not listed keeps -1, which the second switch
            // reports as 65280.
            case "IsPrinting":
                errorIndex = 0;
                break;
            default:
        }

        switch (errorIndex) {
            case 0:
                reportError(2307);
                break;
            case 1:
                reportError(2305);
                break;
            case 2:
                reportError(770);
                break;
            case 3:
                reportError(1026);
                break;
            case 4:
                reportError(2562);
                break;
            case 5:
                reportError(1794);
                break;
            case 6:
                reportError(2818);
                break;
            case 7:
                reportError(3074);
                break;
            case 8:
                reportError(256);
                break;
            case 9:
                reportError(514);
                break;
            case 10:
                reportError(3330);
                break;
            case 11:
                reportError(3584);
                // Both used-up ribbon names report the same code.
                break;
            case 12:
            case 13:
                reportError(3842);
                break;
            // If cancelPrint already set cancelled, the library's own Cancelled notice is not
            // reported a second time.
            case 14:
                PrintLogger.debug("h4", "handleException", "user cancel");
                if (!cancelled) {
                    reportError(1280);
                }
                cancelled = true;
                break;
            case 15:
                reportError(5632);
                break;
            default:
                reportError(65280);
                break;
        }
        // Every reported error sets cancelled, which stops commitJob's copy loop before the next
        // copy.
        cancelled = true;
    }

}
