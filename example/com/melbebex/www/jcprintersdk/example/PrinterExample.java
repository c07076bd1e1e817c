/*
 * Drives PrinterFacade step by step from the test thread, while SDK callbacks posted to the main
 * looper run only when waitUntil or an explicit idle pumps it. The PrintCallback and the test
 * thread share the volatile fields: onBufferFree must fire before commitData, and onProgress's
 * page index tells when endJob may be called. drawPage sizes its bitmaps from the resolution the
 * printer reports. thumbnail turns the BitSet rows the StandInPrinter recorded back into text, so
 * the output shows the dots that actually arrived.
 */
package com.melbebex.www.jcprintersdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.PrinterFacade;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import standin.StandInPrinter;

/**
 * A walk through the SDK as an app uses it, run under Robolectric against the stand-in printer on a loopback
 * port (system property example.port, 0 = any free port): connect over WiFi, read the printer's facts, print
 * two pages drawn as bitmaps, show what the printer received, disconnect.
 * Run: mvn -B -q -Pexample test -Dexample.port=9100
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /**
     * Label size in millimetres. drawPage multiplies it by the reported dots per mm, so at 8
     * dots/mm a page is 320 x 96 pixels. commitData receives the millimetre values unchanged.
     */
    static final int LABEL_WIDTH_MM = 40;
    static final int LABEL_HEIGHT_MM = 12;

    /**
     * Set by PrintCallback methods and read by the Condition objects polled in waitUntil. They are
     * volatile so the polling loop sees writes made on whatever thread the SDK calls back on.
     */
    volatile int pagesPrinted;
    volatile boolean bufferFree;
    volatile boolean jobEnded;

    static void say(String text) {
        System.out.println(text);
    }

    @Test
    public void run() throws Exception {
        // The device keeps the pages it decodes for step 6 and is stopped only after the SDK has
        // disconnected.
        StandInPrinter device = new StandInPrinter(770, 2);
        // A property value of 0 lets the system pick a free port. startTcp returns the port
        // actually bound, and that is the one applySetting must use.
        int port = device.startTcp(Integer.getInteger("example.port", 0));
        say("1. Stand-in printer '" + device.name + "' (model code 770) listens on 127.0.0.1:" + port);

        // WiFi is switched on in the Robolectric environment before the WiFi connect in step 3.
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        PrinterFacade facade = PrinterFacade.getInstance(new Callback() {
            public void onConnectSuccess(String address, int connectMode) {
                // Mode 1 is printed as WiFi, every other value as Bluetooth.
                say("   callback: connected to " + address + (connectMode == 1 ? " over WiFi" : " over Bluetooth"));
            }

            public void onDisConnect() {
                say("   callback: disconnected");
            }

            public void onFirmErrors() {
                say("   callback: the printer reports a fault");
            }

            public void onElectricityChange(int powerLevel) {
                say("   heartbeat: battery level " + powerLevel);
            }

            public void onCoverStatus(int coverStatus) {
                say("   heartbeat: cover " + (coverStatus == 0 ? "closed" : "open"));
            }

            public void onPaperStatus(int paperStatus) {
                say("   heartbeat: paper " + (paperStatus == 0 ? "loaded" : "out"));
            }
        });
        // initialize takes the Application before any connection is attempted; its return value is
        // only printed.
        say("2. SDK initialized with the Application: " + facade.initialize(app));

        say("3. Connecting over WiFi to 127.0.0.1:" + port + " ...");
        // The result is printed, not checked, so a failed connect still runs the later steps.
        int result = facade.applySetting("127.0.0.1", port);
        JCPrinter printer = PrinterFacade.getPrinter(facade);
        say("   result " + result + " (0 = connected); driver " + printer.printerDriver.getClass().getSimpleName()
                + " for model code " + JCPrinter.printerModel);
        // The main looper is not pumped during this pause, so anything the SDK posts after
        // connecting runs at the next idle call.
        Thread.sleep(1200);

        say("4. Printer facts");
        say("   software version " + printer.getSoftwareVersion() + ", hardware version " + printer.getHardwareVersion());
        // drawPage uses this value to turn millimetres into bitmap pixels.
        float dotsPerMm = facade.getPrintWidth();
        say("   print resolution " + dotsPerMm + " dots/mm");
        PaperInfo paper = facade.getPaperInfo();
        say("   paper state " + paper.state + ", label gap " + paper.gapHeightPixel + " px");
        // A raw map read by string keys; a missing key prints as null.
        HashMap rfid = printer.getRfidParameters();
        say("   RFID: label " + rfid.get("RfidUuid") + ", " + rfid.get("RfidUsedPaperMetres") + " of "
                + rfid.get("RfidAllPaperMetres") + " m used; RFID features usable: " + facade.canUseFeature());
        say("   printing history: " + ((List) facade.getHistory().get("rfidHistoryMetres")).size() + " record(s)");
        say("   connection state " + printer.getConnectStatus() + " (0 = ready)");

        say("5. Printing two " + LABEL_WIDTH_MM + " x " + LABEL_HEIGHT_MM + " mm pages ...");
        // Pages may only be committed after onBufferFree has fired, which is why the first
        // waitUntil below polls bufferFree before the commit loop.
        facade.startPrint(3, 1, 1, new PrintCallback() {
            public void onBufferFree(int pageIndex, int bufferSize) {
                bufferFree = true;
            }

            public void onError(int errorCode, int printState) {
                say("   print error " + errorCode + " (state " + printState + ")");
            }

            public void onError(int errorCode) {
                say("   print error " + errorCode);
            }

            public void onConcelJob(boolean isSuccess) {
                jobEnded = true;
            }

            public void onPause(boolean isSuccess) {
            }

            public void onResume(boolean isSuccess) {
            }

            // Holds the last page index seen. The second wait ends once it reaches 2.
            public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) {
                pagesPrinted = pageIndex;
                say("   progress: page " + pageIndex + ", copy " + quantityIndex);
            }

            public void onRibbonUsed(double usedRibbon) {
            }
        });
        // waitUntil gives up after 10 s without throwing, so commitData is reached even if the
        // buffer signal never came.
        waitUntil(new Condition() {
            public boolean met() {
                return bufferFree;
            }
        });
        for (int page = 1; page <= 2; page++) {
            facade.commitData(0, drawPage(page, dotsPerMm), LABEL_WIDTH_MM, LABEL_HEIGHT_MM, 1, 0, 0, 0, 0, "");
        }
        waitUntil(new Condition() {
            public boolean met() {
                return pagesPrinted >= 2;
            }
        });
        // Reached once progress has reached page 2 or the wait has timed out. The idle after it
        // runs whatever endJob posted to the main thread.
        say("   job ended: " + facade.endJob());
        shadowOf(Looper.getMainLooper()).idle();

        say("6. What the stand-in printer received");
        // Each recorded page holds its rows as BitSets, one bit per dot, plus its row and copy
        // counts.
        List<StandInPrinter.Page> pages = device.getPages();
        for (int i = 0; i < pages.size(); i++) {
            StandInPrinter.Page page = pages.get(i);
            int dots = 0;
            for (BitSet line : page.lines) {
                dots += line.cardinality();
            }
            say("   page " + (i + 1) + ": " + page.rows + " rows, " + page.copies + " cop" + (page.copies == 1 ? "y" : "ies")
                    + ", " + dots + " dots printed; one character per 4 x 8 dots:");
            // Cells of 4 x 8 dots shrink a page of 96 rows, 320 dots wide, to 12 lines of 80
            // characters.
            for (String line : thumbnail(page.lines, 4, 8)) {
                say("   |" + line + "|");
            }
        }

        say("7. Disconnecting");
        // Disconnect comes before device.stop, so the SDK closes the link while the far end is
        // still listening.
        facade.disconnect();
        say("   connection state " + printer.getConnectStatus() + " (-1 = not connected)");
        device.stop();
    }

    /** A label with a frame, the page number as bars, and a filled circle (set dot by dot). */
    static Bitmap drawPage(int number, float dotsPerMm) {
        // At 8 dots/mm, 40 mm gives 320 pixels across and 12 mm gives 96 down. Math.round covers
        // resolutions that are not whole numbers.
        int width = Math.round(LABEL_WIDTH_MM * dotsPerMm);
        int height = Math.round(LABEL_HEIGHT_MM * dotsPerMm);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The circle is centred three quarters across and halfway down, with a radius of a quarter
        // of the height. At 320 x 96 that is centre (240, 48) and radius 24.
        float r = height / 4f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean frame = x < 6 || y < 6 || x >= width - 6 || y >= height - 6;
                // Splits the width into 20 slots, shifted by 2. At width 320, slot = x / 16 - 2,
                // so slot 0 covers x 32-47 and slot 3 covers x 80-95.
                int bar = x * 20 / width - 2;
                // Every third slot is a bar, and only the first number of them are drawn, over the
                // middle half of the height. Page 1 gets slot 0 and page 2 gets slots 0 and 3,
                // each spanning y 24-71 at height 96.
                boolean bars = bar >= 0 && bar % 3 == 0 && bar / 3 < number && y >= height / 4 && y < height * 3 / 4;
                float dx = x - width * 3 / 4f, dy = y - height / 2f;
                // A pixel turns black if it lies in the frame, a bar or the circle; all others
                // stay white from eraseColor.
                if (frame || bars || dx * dx + dy * dy <= r * r) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    /** The page's dots, one character per cellWidth x cellHeight dots ('#' where any dot is printed). */
    static String[] thumbnail(List<BitSet> lines, int cellWidth, int cellHeight) {
        // BitSet.length is the highest set bit plus one, so blank dots at the end of a row never
        // widen the picture.
        int columns = 0;
        for (BitSet line : lines) {
            columns = Math.max(columns, line.length());
        }
        // Rounds up: 96 rows in 8-row cells give 12 lines, and 100 rows give 13, the last covering
        // only 4 rows. An empty list gives an empty array.
        String[] text = new String[(lines.size() + cellHeight - 1) / cellHeight];
        for (int row = 0; row < text.length; row++) {
            StringBuilder out = new StringBuilder();
            // Also rounds up: 322 columns in 4-dot cells give 81 characters.
            for (int column = 0; column * cellWidth < columns; column++) {
                boolean dot = false;
                // Stops at the first row of the cell that holds a dot, or at the end of the list
                // for a short last band.
                for (int y = row * cellHeight; y < Math.min(lines.size(), (row + 1) * cellHeight) && !dot; y++) {
                    // nextSetBit returns -1 when no bit is set from the cell's left edge on. A hit
                    // counts only if it lies before the cell's right edge.
                    int next = lines.get(y).nextSetBit(column * cellWidth);
                    dot = next >= 0 && next < (column + 1) * cellWidth;
                }
                out.append(dot ? '#' : ' ');
            }
            text[row] = out.toString();
        }
        return text;
    }

    interface Condition {
        boolean met();
    }

    /** Waits up to 10 s, running what the SDK posted to the main thread meanwhile. */
    static void waitUntil(Condition condition) throws InterruptedException {
        // Checks the condition, pumps the main looper and sleeps 20 ms. It stops when the
        // condition holds or 10 s have passed, and a timeout is not reported.
        for (long end = System.currentTimeMillis() + 10000; !condition.met() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs tasks posted after the last check, such as those following the
        // callback that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
