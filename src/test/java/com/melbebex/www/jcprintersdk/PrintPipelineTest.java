/*
 * Checks each stage a page passes through on its way to the printer: encoding a bitmap or ARGB
 * bytes into pages, building diff pages, and parsing protocol-2 and protocol-6 replies that arrive
 * mixed with other frames or cut short. Every test starts its task with startJob, passing the
 * shared callback and either the fixture's printer streams, scripted links or no streams. The
 * tests then read the task's return value, its page counter and the error strings the callback
 * recorded.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A page's way from a drawn bitmap through BasePrintTask.generatePageData and a task's own send path. */
@RunWith(RobolectricTestRunner.class)
public class PrintPipelineTest extends StandInFixture {

    /**
     * Error callbacks append "error:code" or "error:code:state" here in the order they fire, so an
     * empty list means no error was reported.
     */
    final List<String> job = new ArrayList<>();
    /**
     * Only the two onError methods record anything, so progress, pause, resume and ribbon
     * callbacks cannot affect the assertions.
     */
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
        // The connection must succeed before the driver's print task is read, and the cast relies
        // on this model's task being a LabelPrintTask.
        assertEquals(0, connectWifi(512, 0));
        LabelPrintTask task = (LabelPrintTask) printer.printerDriver.getPrintTask();
        Bitmap bitmap = Bitmap.createBitmap(96, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 96; x++) {
                // Example: rows 0-9 of every 50 are dense, with 72 of 96 dots black (every x not
                // divisible by 4). Rows 10-19 are sparse; at y = 10 the black dots are at x = 1,
                // 12, 23, … 89, nine in all. Rows 20-49 stay white.
                if (y % 50 < 10 ? x % 4 != 0 : y % 50 < 20 && (x + y) % 11 == 0) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        // The job is started on the fixture's streams first, so that the page is generated,
        // committed and ended within that job.
        task.startJob(printCallback, printer.getInputStream(), printer.getOutputStream());
        PrintData page = (PrintData) task.generatePageData(0, bitmap, 12, 30, 1, 0, 0, 0, 0);
        // 240 rows split at the 200-row limit give two pages, 200 rows and 40 rows.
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
        // No streams are given, so the failure comes from encoding alone and never from the link.
        Printer384 task = new Printer384();
        task.startJob(printCallback, null, null);
        task.setPacketSizes(1000, 0);
        // 16 x 8 pixels at 4 bytes each is 512 bytes; filling every byte with 0xFF makes each
        // pixel opaque white.
        byte[] argb = new byte[16 * 8 * 4];
        Arrays.fill(argb, (byte) 0xFF);
        assertNull(task.generatePageData(0, argb, 16, 8, 0, 0, 0, 0, 0));
        assertEquals(Arrays.asList("error:6656"), job);
    }

    /** Diff pages close on every 200th differing row only: 200 changed rows and 3 unchanged ones are one page. */
    @Test
    public void diffPagesCloseOnDifferingRowsOnly() {
        // The data holds 8 bytes per row here, and every row of the old page is all 0xFF.
        PrintData last = new PrintData(), now = new PrintData();
        last.width = now.width = 8;
        last.height = now.height = 203;
        last.data = new byte[8 * 203];
        Arrays.fill(last.data, (byte) 0xFF);
        now.data = last.data.clone();
        for (int y = 0; y < 200; y++) {
            // Each of rows 0-199 has one byte cleared, byte y % 8 of row y (row 9 clears index
            // 73), so these rows differ from the old page and rows 200-202 do not.
            now.data[8 * y + y % 8] = 0;
        }
        PrintData.LinePage[] pages = BitmapFrameEncoder.buildDiffPages(now, last, 0, 384, 1000, 200);
        // The 200 differing rows fill the limit exactly, and the 3 unchanged rows after them do
        // not open a second page.
        assertEquals(1, pages.length);
        assertEquals(200, pages[0].lineCount);
    }

    /**
     * A protocol-2 progress poll (the base's, and the B16 task's own) answered by another frame and then only the first
     * bytes of a page count: that reply is no count, and the next poll's count (1) advances the page.
     */
    @Test
    public void pageCountCutShortAfterOtherBytesIsPolledAgain() {
        // The same scripted replies are run against both task types, covering the base poll and
        // the B16 task's own poll.
        for (ProtocolV2PrinterTask task : new ProtocolV2PrinterTask[]{B3SPrintTask.getInstance(), NewB16PrintTask.getInstance()}) {
            // The first reply is a page-end frame followed by a progress header whose count is cut
            // short; the second reply is a complete progress frame.
            ScriptedLink link = new ScriptedLink(ScriptedLink.concat(PrinterConstants.frame(PrinterConstants.CMD_PAGE_END, 1),
                    new byte[]{0x55, 0x55, (byte) PrinterConstants.CMD_PROGRESS, 9, 0}), PrinterConstants.frame(PrinterConstants.CMD_PROGRESS, 0, 1));
            task.startJob(printCallback, link.in, link.out);
            task.pagePrintTask = new ProgressTracker(1, null, 2);
            // waitProgress is called while holding the task's jobLock.
            synchronized (task.jobLock) {
                assertTrue(task.waitProgress());
            }
            // Two writes mean the poll was sent again after the first reply gave no count.
            assertEquals(2, link.writes);
            assertEquals(1, task.pagePrintTask.remain);
        }
    }

    /** A protocol-6 status query for a compressed batch that gets no reply (the link failed) stops the sending with -1. */
    @Test
    public void compressedBatchQueryWithoutReplyStopsSending() {
        PrintTaskDefault task = PrintTaskDefault.getInstance();
        // Every write throws, so the status query is never sent and the scripted input never
        // receives a reply.
        task.startJob(printCallback, new ScriptedLink().in, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("link lost");
            }
        });
        assertEquals(-1, task.receiveResponse(true, 0, true, false));
    }

    /**
     * Protocol-6 compressed-batch replies after another frame: the trailer is found past the marker, so the batch's
     * status (1, accepted) is taken while sending, and page 1 advances the page when a pause asks for the pages printed.
     */
    @Test
    public void compressedBatchRepliesAfterOtherBytesAreTaken() {
        byte[] other = PrinterConstants.frame(PrinterConstants.CMD_PAGE_END, 1);
        // Both replies put an unrelated frame before a batch-progress frame; the two frames differ
        // in one byte (0, then 1).
        ScriptedLink link = new ScriptedLink(ScriptedLink.concat(other, PrinterConstants.frame(PrinterConstants.CMD_BATCH_PROGRESS, 0, 0, 1, 0, 0, 0, 0, 0, 20, 0, 0)),
                ScriptedLink.concat(other, PrinterConstants.frame(PrinterConstants.CMD_BATCH_PROGRESS, 0, 0, 1, 0, 1, 0, 0, 0, 20, 0, 0)));
        PrintTaskDefault task = PrintTaskDefault.getInstance();
        task.startJob(printCallback, link.in, link.out);
        assertEquals(1, task.receiveResponse(true, 0, true, false));
        // processWaitPage runs with a fresh ConfigBean whose maxCompress is 1024, and with a new
        // tracker whose remain is then checked.
        task.config = new ConfigBean();
        task.config.maxCompress = 1024;
        task.pagePrintTask = new ProgressTracker(1, null, 2);
        task.processWaitPage();
        assertEquals(1, task.pagePrintTask.remain);
    }

    /** generatePageData's codes: JSON pages 6400 for an orientation that is no right angle, 5376 for a margin list not of four or wider than the label; bitmaps 6656 for all. */
    @Test
    public void badOrientationAndMarginsAreReported() {
        // No streams are given, because every case here fails before anything is sent.
        LabelPrintTask task = LabelPrintTask.getInstance();
        task.startJob(printCallback, null, null);
        String label = "{\"width\":12,\"height\":8,\"elements\":[]}";
        // 45° is no right angle; the second margin list has three values; in the last, 7 and 6
        // together exceed the label's 12 x 8 size.
        String[] infos = {"\"orientation\":45", "\"margin\":[1,1,1]", "\"margin\":[0,7,0,6]"};
        for (String info : infos) {
            assertNull(info, task.generatePageData(label, "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":12,\"height\":8," + info + "}}", 1));
        }
        Bitmap bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        assertNull(task.generatePageData(45, bitmap, 12, 8, 1, 0, 0, 0, 0));
        // The codes are checked in call order: the three JSON failures first, then the bitmap
        // failure.
        assertEquals(Arrays.asList("error:6400", "error:5376", "error:5376", "error:6656"), job);
    }
}
