/*
 * Prints through a zpBluetoothPrinter in two ways. commitData draws a ProgressTracker's bitmap
 * page after page. commitJob renders a template into one bitmap and draws it once per requested
 * copy. Both draw while holding the shared lock and then pause for a time scaled to the image
 * size. startJob sets jobStatus to 1, and cancelJob sets it to 0 under the same lock, so a cancel
 * takes effect between pages. labelType, set by mapLabelType, goes with every draw and also picks
 * the left offset in getTrimmingOffsets.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * 通过zpSDK蓝牙打印机绘制位图的打印任务
 */
public class ZpPrintTask extends PrintTaskBase {
    /**
     * Every draw goes to this printer.
     */
    public final zpBluetoothPrinter printer;
    /**
     * getPagePrintTask returns this field, while getPageIndex ignores it and always returns 0.
     */
    public ProgressTracker pageTask;

    public ZpPrintTask(zpBluetoothPrinter printer, Context context) {
        this.printer = printer;
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    @Override public int[] getTrimmingOffsets(int rotation, int width, int height, int dotsPerMm) {
        // Label type 5 shifts the image right by 40 pixels. Other types use no left margin.
        int leftMargin = (int) getLabelOffset(labelType);
        // This trimming becomes the bottom margin, using the 592-pixel maximum width.
        int insets = BitmapFileUtils.getTrimming(rotation, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getDeviceWidthDots());
        int left = leftMargin;
        int top = 0;
        int right = 0;
        int bottom = insets;

        return new int[]{left, top, right, bottom};
    }

    @Override
    public int getDeviceWidthDots() {
        // 8 × 74 = 592 pixels.
        return getDotsPerMm() * 74;
    }

    /**
     * Example: a field value of 5 gives 40.0, which getTrimmingOffsets casts to 40. The parameter
     * shadows the field of the same name.
     */
    public double getLabelOffset(int labelType) {
        if (labelType == 5) {
            return 4.0 * 10;
        } else {
            return 0;
        }
    }

    /**
     * Maps the API label type to the printer's value: 1→1, 2→5, 3→0, 4→4. Any other input stores
     * -3 in labelType and returns -3.
     */
    public int mapLabelType(int labelType) {
        // The stored value is what drawBitmap receives and what getLabelOffset tests, so only API
        // type 2, stored as 5, gets the 40-pixel shift.
        switch (labelType) {
            case 1:
                this.labelType = 1;
                break;
            case 2:
                this.labelType = 5;
                break;
            case 3:
                this.labelType = 0;
                break;
            case 4:
                this.labelType = 4;
                break;
            default:
                // A rejected value still overwrites the previous type, so the next draw passes -3
                // unless a valid type is mapped again.
                this.labelType = -3;
                return -3;
        }
        return 0;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        synchronized (lock) {
            // State 0 stops drawPages after its current page. pageTask is cleared only after the
            // lock is released; drawPages keeps its own reference to the task.
            jobStatus = 0;
            // jobStatus stays 0 until the next startJob, so commitData draws nothing before then.
            super.cancelPrint();
        }
        pageTask = null;
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Leaves jobStatus unchanged. Of the job calls, only cancelJob stops a running drawPages
        // loop.
        return true;
    }

    @Override
    public void startJob(final PrintCallback callback, final InputStream inputStream, final OutputStream outputStream) {
        this.printCallback = callback;
        // drawPages keeps drawing only while the state is 1.
        this.jobStatus = 1;
    }

    @Override
    public void commitData(final ProgressTracker pageTask, String softwareVersion, String hardwareVersion) {
        // drawPages runs on the calling thread. commitData returns only when every page and copy
        // is done or the job is cancelled.
        this.pageTask = pageTask;
        this.drawPages();
    }

    @Override
    public void commitJob(final String imgLocalPath, final String templateJson, final String jobKey, final OutputStream outputStream, final InputStream inputStream) {
        // A failed validity check is reported with an error. A null parse result, handled below,
        // is not reported.
        if (!this.isTemplateValid(imgLocalPath, templateJson)) {
            notifyError(0x0604);
            return;
        }

        JSONObject templateObject = parseTemplate(imgLocalPath, templateJson);
        // A null template returns without any callback.
        if (templateObject == null) return;

        // 创建bitmap
        Bitmap bitmap = BitmapFileUtils.genBitmap(imgLocalPath, templateObject.toString());
        // A failed render is reported through printCallback directly rather than notifyError, and
        // finishJob is skipped.
        if (bitmap == null) {
            this.printCallback.onError(0x0602);
        } else {
            int totalCount;
            try {
                // The quantity is read from the raw templateJson string, not from the parsed
                // object.
                totalCount = getPrintQuantity(templateJson);
            } catch (JSONException e) {
                this.printCallback.onError(0x0604);
                return;
            }
            int i = 0;
            // cancelled is checked before each copy, so a copy already being drawn always completes.
            while (i < totalCount && !cancelled) {
                synchronized (lock) {
                    // Each copy redraws the same bitmap with whatever labelType is current.
                    printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, labelType);
                    // Reports copy i, counted from 0, before the wait starts.
                    sendPrintTimes(i);
                    try {
                        // 按位图高度每行等待4ms
                        lock.wait(bitmap.getHeight() * 4);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. The copy still counts and the loop goes on.
                        Thread.currentThread().interrupt();
                    }

                    ++i;
                }
            }

            // Reached even when cancelled ends the loop early.
            finishJob();
        }
    }

    /**
     * pageTask must already be set, as commitData does, because its data is cast to Bitmap before
     * the loop starts.
     */
    public final void drawPages() {
        // cancelJob may clear the field while a page is drawn, so the task is read once.
        final ProgressTracker pageTask = this.pageTask;
        // One bitmap is read once and drawn for every page and copy.
        Bitmap printBitmap = (Bitmap) pageTask.data;

        // The loop ends when the tracker reports all pages and copies done, or when cancelJob has
        // dropped jobStatus to 0.
        while (pageTask != null && !pageTask.isFinished() && jobStatus == 1) {
            PrintLogger.info("f5","printPage","drawBitmap begin");
            // A cancelJob on another thread blocks while this page draws and sleeps.
            synchronized (lock) {
                PrintLogger.info("f5","printPage","bitmap width:"+printBitmap.getWidth() + " ,height: " + printBitmap.getHeight()+"labelType:"+labelType);

                printer.drawBitmap(printBitmap, 0, 0,
                        printBitmap.getWidth(), printBitmap.getHeight(), 0, labelType);

                // 根据页面高度计算sleep
                int sleepTime = (int) pageTask.height * 32;
                // 32 ms per unit of page height, slept while holding lock, e.g. height 30 gives
                // 960 ms.
                SystemClock.sleep(sleepTime);

                try {
                    // wait releases lock for up to 10 ms, which is the window in which cancelJob
                    // can take it.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLogger.info("f5","printPage","drawBitmap end");

            // Advancing after the draw means the progress posted next describes the page just
            // sent.
            pageTask.advance();

            // The task is captured for the posted runnable.
            final ProgressTracker finalPageTask = pageTask;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    printCallback.onProgress(finalPageTask.getPageIndex(), finalPageTask.getQuantityIndex(), new HashMap<String, Object>());
                }
            });
        }
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public ProgressTracker getPagePrintTask() {
        return pageTask;
    }

    @Override
    public int mm2Pix(double value) {
        // 8 pixels per mm, rounded up. Fractions under 1e-10 are dropped, e.g. 2.5 mm gives 20 and
        // 2.51 mm gives 20.08, which becomes 21.
        double exact = value * 8.0;

        // The cast truncates, so rounding up is done by hand below.
        int pixels = (int) exact;
        if (exact - Math.floor(exact) >= 0.0000000001d) {
            pixels++;
        }
        return pixels;
    }
}
