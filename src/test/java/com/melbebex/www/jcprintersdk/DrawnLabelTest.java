/*
 * Draws labels with a print task's drawing calls, checks the preview bitmap, and prints through
 * B21WiFiPrinter.commitJob to the StandInPrinter device, comparing each received page row by row
 * with the preview. Drawing lands on the static CommonDraw.pageBitmap between startPage and
 * endPage, so tests can also set dots on it directly. Recorder copies drawRect calls into an int
 * array so zxing can read back the QR and bar codes. The order is connectWifi, startJob,
 * startPage, drawing calls, endPage, getPreview, commitJob, and finally endJob once the copies
 * have arrived.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInPrinter;

/**
 * A label drawn with a print task's calls, previewed, and printed by B21WiFiPrinter.commitJob. Canvas may paint
 * nothing (legacy graphics), so the page's own dots are set one by one, and the codes are read from the rectangles
 * CommonDraw draws.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawnLabelTest extends StandInFixture {

    /** Paints every rectangle drawn on it into its own white dots too, which zxing reads. */
    static class Recorder extends Canvas {
        /**
         * Page size in dots; dots is row-major with index y * width + x.
         */
        final int width, height;
        final int[] dots;

        Recorder(int width, int height) {
            this.width = width;
            this.height = height;
            // Starts all white, so only recorded rectangles read as black.
            dots = new int[width * height];
            Arrays.fill(dots, Color.WHITE);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Fills rows from the truncated top up to bottom and columns the same way; for
            // example, drawRect(1.5, 2, 4, 3) blackens columns 1 to 3 of row 2.
            for (int y = (int) top; y < bottom; y++) {
                for (int x = (int) left; x < right; x++) {
                    dots[y * width + x] = Color.BLACK;
                }
            }
            // Still passes the call on, so the Canvas behaves as it would without the recorder.
            super.drawRect(left, top, right, bottom, paint);
        }

        Result decode() throws Exception {
            // Reads whatever code is on the recorded dots; zxing throws NotFoundException when it
            // finds none.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, dots))));
            // Clears the dots, so the next decode sees only codes drawn after this one, which is
            // why the QR code is decoded before the bar code is drawn.
            Arrays.fill(dots, Color.WHITE);
            return result;
        }
    }

    @Test
    public void drawnLabelIsPreviewedAndPrintedPerCopy() throws Exception {
        // a LabelPrintTask page (12 x 8 mm, 96 x 64 dots) turned by 90 degrees: dot (x, y) shows at (63 - y, x)
        LabelPrintTask label = LabelPrintTask.getInstance();
        // 12 x 8 mm at 8 dots/mm gives 96 x 64 dots; the 90 is the rotation and the four zeros are
        // the margins.
        label.startJob(12, 8, 90, 0, 0, 0, 0);
        label.startPage(new Canvas(), 1);
        // After the turn, dot (10, 2) lands at (63 - 2, 10) = (61, 10), which the assertion reads
        // as black, while (10, 2) in the turned bitmap stays white.
        CommonDraw.pageBitmap.setPixel(10, 2, Color.BLACK);
        label.endPage(1);
        Bitmap turned = label.getPreview();
        // The turn swaps the sides, so the preview is 64 wide and 96 high.
        assertEquals(Arrays.asList(64, 96, Color.BLACK, Color.WHITE), Arrays.asList(turned.getWidth(), turned.getHeight(),
                turned.getPixel(61, 10), turned.getPixel(10, 2)));

        // Model 770 at version 2 gives the B21WiFiPrinter task, as ConfigPartsTest's table
        // records.
        assertEquals(0, connectWifi(770, 2));
        B21WiFiPrinter task = (B21WiFiPrinter) printer.printerDriver.getPrintTask();
        // 40 x 25.125 mm (320 x 201 dots: a 200-row group and a group of one row) with 4-dot margins
        task.startJob(40, 25.125, 0, 0.5, 0.5, 0.5, 0.5);
        // 240 rows, more than the page's 201, so every rectangle drawn here stays inside the
        // array.
        Recorder canvas = new Recorder(320, 240);
        task.startPage(canvas, 320);
        task.drawRectangle(canvas, 1, 1, 38, 24, 0.25, Color.BLACK, 0);
        task.drawText(canvas, "Label", 2, 2, 20, 4, 0, 0, 24, (byte) 0, Color.BLACK, 0, false, "");
        task.drawQrCode(canvas, "QR text", 2, 8, 15, 0);
        Result qr = canvas.decode();
        task.drawBarCode(canvas, "12345678", 1, 17, 10, 20, 10, 0, 0, 0, 0);
        Result bars = canvas.decode();
        assertEquals(Arrays.asList("QR text", BarcodeFormat.QR_CODE, "12345678", BarcodeFormat.CODE_128),
                Arrays.asList(qr.getText(), qr.getBarcodeFormat(), bars.getText(), bars.getBarcodeFormat()));
        // An 8 x 8 bitmap with one black dot, drawn into a 4 x 4 mm box at (30, 22).
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.setPixel(3, 3, Color.BLACK);
        task.drawBitmap(canvas, photo, 30, 22, 4, 4, 0);
        // A staircase in columns 200 to 239 and rows 190 to 196; its last dot, i = 39, sits at
        // (239, 190 + 4) = (239, 194), which the preview assertion reads.
        for (int i = 0; i < 40; i++) {
            CommonDraw.pageBitmap.setPixel(200 + i, 190 + i % 7, Color.BLACK);
        }
        // Column 318 is inside the 4-dot right margin (320 - 4 = 316 onward), and the preview must
        // show it white, so the margin clears it.
        CommonDraw.pageBitmap.setPixel(318, 100, Color.BLACK);
        // The page height in dots, matching the 201 from startJob.
        task.endPage(201);

        Bitmap preview = task.getPreview();
        assertEquals(Arrays.asList(320, 201, Color.BLACK, Color.WHITE), Arrays.asList(preview.getWidth(), preview.getHeight(),
                preview.getPixel(239, 190 + 39 % 7), preview.getPixel(318, 100)));
        // Each copy has to arrive as a separate page of all 201 rows, equal to the preview.
        List<StandInPrinter.Page> pages = printTwoCopies(task);
        for (int copy = 0; copy < 2; copy++) {
            assertEquals(201, pages.get(copy).rows);
            PrintJobTest.assertRows("copy " + copy, preview, pages.get(copy));
        }
    }

    @Test
    public void pageWiderThanTheHeadPrintsItsLeft384Columns() throws Exception {
        assertEquals(0, connectWifi(770, 2));
        B21WiFiPrinter task = (B21WiFiPrinter) printer.printerDriver.getPrintTask();
        // 50 x 30 mm: 400 x 240 dots, 16 columns past the head's 384
        task.startJob(50, 30, 0, 0, 0, 0, 0);
        Canvas canvas = new Canvas();
        task.startPage(canvas, 400);
        task.drawRectangle(canvas, 1, 1, 48, 28, 0.25, Color.BLACK, 0);
        task.drawText(canvas, "Wide", 2, 2, 20, 4, 0, 0, 24, (byte) 0, Color.BLACK, 0, false, "");
        task.drawLine(canvas, 2, 20, 45, 20, 0.5, Color.BLACK);
        task.drawQrCode(canvas, "QR", 30, 5, 15, 0);
        task.drawBarCode(canvas, "12345678", 2, 8, 20, 8, 10, 0, 0, 0, 0);
        task.drawBitmap(canvas, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 40, 22, 4, 4, 0);
        // A diagonal x = y + y / 2 across the page, plus a sawtooth in columns 383 to 399 that
        // crosses the 384-column edge.
        for (int y = 0; y < 240; y++) {
            CommonDraw.pageBitmap.setPixel(y + y / 2, y, Color.BLACK);
            CommonDraw.pageBitmap.setPixel(383 + y % 17, y, Color.BLACK);
        }
        task.endPage(240);

        Bitmap preview = task.getPreview();
        // Row 16 puts the sawtooth at 383 + 16 % 17 = 399, the page's last column, so the preview
        // keeps the full width.
        assertEquals(Arrays.asList(400, 240, Color.BLACK), Arrays.asList(preview.getWidth(), preview.getHeight(), preview.getPixel(399, 16)));
        List<StandInPrinter.Page> pages = printTwoCopies(task);
        for (int copy = 0; copy < 2; copy++) {
            assertEquals(240, pages.get(copy).lines.size());
            for (int y = 0; y < 240; y++) {
                // Each received line has to equal columns 0 to 383 of the preview row; the 16
                // columns beyond never reach the device.
                assertEquals("copy " + copy + " row " + y, PrintJobTest.black(preview, y).get(0, 384), pages.get(copy).lines.get(y));
            }
        }
    }

    /** cancelJob while commitJob's start-of-job instruction is on its way: the job goes idle and cancelJob ends it with true. */
    @Test
    public void cancelWhileTheJobStarts() throws Exception {
        assertEquals(0, connectWifi(770, 2));
        B21WiFiPrinter task = (B21WiFiPrinter) printer.printerDriver.getPrintTask();
        task.startJob(40, 25, 0, 0, 0, 0, 0);
        task.startPage(new Canvas(), 320);
        task.endPage(200);
        // The real output is wrapped so that its first write can be held back.
        final OutputStream out = printer.getOutputStream();
        final CountDownLatch starting = new CountDownLatch(1);
        OutputStream held = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array form so they are held the same way.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // the first frame, the start of the job, goes out once the app has asked to cancel
                if (starting.getCount() > 0) {
                    starting.countDown();
                    // Spins until cancelJob has set DataSendWiFi.sCancelJob, so the start-of-job
                    // frame leaves only after the cancel; if the flag were never set, the test
                    // would hang here.
                    while (!DataSendWiFi.sCancelJob) {
                        Thread.yield();
                    }
                }
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
        // commitJob has to return before this first write finishes, or this thread would never
        // reach cancelJob.
        task.commitJob(true, 1, 0, null, held, printer.getInputStream(), null);
        // Waits until the first frame is being written.
        starting.await();
        assertTrue(task.cancelJob(out, printer.getInputStream(), null));
        // The cancelled job never reached the device as a page.
        assertEquals(0, device.getPages().size());
    }

    /** commitJob with 2 copies; the pages the stand-in received, once the job has ended. */
    List<StandInPrinter.Page> printTwoCopies(B21WiFiPrinter task) throws Exception {
        // Two copies; the loop below polls every 10 ms, for up to 10 s, until both pages are in.
        task.commitJob(true, 2, 0, null, printer.getOutputStream(), printer.getInputStream(), null);
        long end = System.currentTimeMillis() + 10000;
        while (device.getPages().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(2, device.getPages().size());
        // endJob after both pages; it has to return true.
        assertTrue(task.endJob(printer.getOutputStream(), printer.getInputStream(), null));
        return device.getPages();
    }
}
