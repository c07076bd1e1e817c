package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A page's way from a drawn bitmap through BasePrintTask.generatePageData and a task's own send path. */
@RunWith(RobolectricTestRunner.class)
public class PrintPipelineTest extends StandInFixture {

    final List<String> job = new ArrayList<>();
    final PrintCallback printCallback = new PrintCallback() {
        public void onBufferFree(int pageIndex, int bufferSize) { }
        public void onError(int errorCode, int printState) { job.add("error:" + errorCode + ":" + printState); }
        public void onError(int errorCode) { job.add("error:" + errorCode); }
        public void onConcelJob(boolean isSuccess) { }
        public void onPause(boolean isSuccess) { }
        public void onResume(boolean isSuccess) { }
        public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) { }
        public void onRibbonUsed(double usedRibbon) { }
    };

    /**
     * A 12 x 30 mm page (96 x 240 dots, two 200-row groups with the printer's check between them), in bands of dense
     * identical rows (bit frames sharing a repeat count), sparse rows (position frames) and blank rows (white runs).
     */
    @Test
    public void drawnBitmapReachesThePrinterRowForRow() throws Exception {
        assertEquals(0, connectWifi(512, 0));
        LabelPrintTask task = (LabelPrintTask) printer.printerDriver.getPrintTask();
        Bitmap bitmap = Bitmap.createBitmap(96, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 96; x++) {
                if (y % 50 < 10 ? x % 4 != 0 : y % 50 < 20 && (x + y) % 11 == 0) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        task.startJob(printCallback, printer.getInputStream(), printer.getOutputStream());
        PrintData page = (PrintData) task.generatePageData(0, bitmap, 12, 30, 1, 0, 0, 0, 0);
        assertEquals(2, page.pages.length);
        task.commitData(new ProgressTracker(1, page, 1), "", printer.getHardwareVersion());
        assertTrue(task.endJob(printer.getOutputStream(), printer.getInputStream(), printCallback));
        assertEquals(job.toString(), 0, job.size());
        assertEquals(1, device.getPages().size());
        PrintJobTest.assertRows("page", bitmap, device.getPages().get(0));
    }

    /** A page whose encoding fails (a printer that reports packet size 0) is reported as 6656 and gives no page. */
    @Test
    public void encodingFailureIsReported() {
        Printer384 task = new Printer384();
        task.startJob(printCallback, null, null);
        task.setPacketSizes(1000, 0);
        byte[] argb = new byte[16 * 8 * 4];
        Arrays.fill(argb, (byte) 0xFF);
        assertNull(task.generatePageData(0, argb, 16, 8, 0, 0, 0, 0, 0));
        assertEquals(Arrays.asList("error:6656"), job);
    }

    /** Diff pages close on every 200th differing row only: 200 changed rows and 3 unchanged ones are one page. */
    @Test
    public void diffPagesCloseOnDifferingRowsOnly() {
        PrintData last = new PrintData(), now = new PrintData();
        last.width = now.width = 8;
        last.height = now.height = 203;
        last.data = new byte[8 * 203];
        Arrays.fill(last.data, (byte) 0xFF);
        now.data = last.data.clone();
        for (int y = 0; y < 200; y++) {
            now.data[8 * y + y % 8] = 0;
        }
        PrintData.LinePage[] pages = BitmapFrameEncoder.buildDiffPages(now, last, 0, 384, 1000, 200);
        assertEquals(1, pages.length);
        assertEquals(200, pages[0].lineCount);
    }

    /** generatePageData's codes: JSON pages 6400 for an orientation that is no right angle, 5376 for a margin list not of four or wider than the label; bitmaps 6656 for all. */
    @Test
    public void badOrientationAndMarginsAreReported() {
        LabelPrintTask task = LabelPrintTask.getInstance();
        task.startJob(printCallback, null, null);
        String label = "{\"width\":12,\"height\":8,\"elements\":[]}";
        String[] infos = {"\"orientation\":45", "\"margin\":[1,1,1]", "\"margin\":[0,7,0,6]"};
        for (String info : infos) {
            assertNull(info, task.generatePageData(label, "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":12,\"height\":8," + info + "}}", 1));
        }
        Bitmap bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        assertNull(task.generatePageData(45, bitmap, 12, 8, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("error:6400", "error:5376", "error:5376", "error:6656"), job);
    }
}
