/*
 * Drives a label printer through a command-set holder. Setter calls go straight to its label
 * command. commitData loops over a ProgressTracker and posts progress through handler after each
 * copy. startJob only arms the state: jobStatus becomes 1 and cancelled becomes false. endJob and
 * cancelJob drop jobStatus to 0, which stops the loop before its next copy. The stream arguments
 * are never used.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Print task of NewBeiyangPrinterDriver: every copy of a page goes out through the command set as
 * label size, image and print. Settings are sent at once; -1 means they could not be sent.
 */
public class SimplePrintTask extends PrintTaskBase {
    /**
     * Every command goes through this holder, which is fixed at construction.
     */
    public final CommandSetHolder commandSet;
    /**
     * Holds the page being printed. getPageIndex and getPagePrintTask read it, and cancelJob sets
     * it to null.
     */
    public ProgressTracker pageTask;

    public SimplePrintTask(CommandSetHolder commandSet) {
        this.commandSet = commandSet;
    }

    /** Paper types 1, 2 and 3 are sent as the media type; any other returns -3. */
    public int setPaperType(int type) {
        if (type < 1 || type > 3) {
            return -3;
        }
        try {
            commandSet.getLabelCommand().setMediaType(type);
        } catch (IOException e) {
            return -1;
        }
        // labelType changes only after the printer accepted the media type, so a failed send keeps
        // the previous value.
        labelType = type;
        return 0;
    }

    public int setDensity(int density) {
        try {
            // The density goes out as given, with no range check.
            commandSet.getLabelCommand().setDarkness(density);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    @Override
    public int getDeviceWidthDots() {
        // 104 mm at 8 dots per mm.
        return getDotsPerMm() * 104;
    }

    @Override
    public int[] getTrimmingOffsets(int rotation, int width, int height, int dotsPerMm) {
        // Only the second of the four offsets is non-zero: the trim against the 832-dot width (8 ×
        // 104).
        return new int[]{0, BitmapFileUtils.getTrimming(rotation, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getDeviceWidthDots()), 0, 0};
    }

    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        printCallback = callback;
        jobStatus = 1;
        cancelled = false;
    }

    /**
     * Sends the page's remaining copies while the job runs. A failed send reports 5888 (the link
     * is lost) and leaves the page unfinished.
     */
    @Override
    public void commitData(ProgressTracker page, String softwareVersion, String hardwareVersion) {
        pageTask = page;
        // The tracker's data must be a Bitmap, and that one bitmap is sent for every copy.
        Bitmap bitmap = (Bitmap) page.data;
        // The state is checked before each copy, so a cancel or endJob from another thread takes
        // effect between copies, never in the middle of a send.
        while (!page.isFinished() && jobStatus == 1 && !cancelled) {
            try {
                commandSet.getLabelCommand().setLabelSize(bitmap.getWidth(), bitmap.getHeight());
                commandSet.getDrawCommand().drawImage(0, 0, bitmap);
                commandSet.getPrintCommand().print(1);
            } catch (IOException e) {
                notifyError(5888);
                return;
            }
            // The tracker advances only after a successful send, so the copy that failed is still
            // pending.
            page.advance();
            // The indices are read now, because the posted runnable runs later on handler's
            // thread, after further advances may have happened.
            final int pageIndex = page.getPageIndex();
            final int copyIndex = page.getQuantityIndex();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (printCallback != null) {
                        printCallback.onProgress(pageIndex, copyIndex, new HashMap<String, Object>());
                    }
                }
            });
        }
    }

    /** Nothing starts a template job on these printers. */
    @Override
    public void commitJob(String imagePath, String template, String jobKey, OutputStream outputStream, InputStream inputStream) {
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        jobStatus = 0;
        return true;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        jobStatus = 0;
        pageTask = null;
        return cancelPrint();
    }

    @Override
    public ProgressTracker getPagePrintTask() {
        return pageTask;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up: 2.51 mm gives 20.08, which becomes 21 dots.
        return (int) Math.ceil(mm * getDotsPerMm());
    }

    @Override
    public int getPageIndex() {
        // Returns 0 before any page has been committed, and after cancelJob has cleared pageTask.
        return pageTask == null ? 0 : pageTask.getPageIndex();
    }
}
