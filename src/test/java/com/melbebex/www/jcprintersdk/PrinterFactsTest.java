/*
 * Connects PrinterFacade to a StandInPrinter over loopback TCP and checks what JCPrinter and the
 * facade report afterwards: print width, versions, paper state, printed count, RFID record and
 * history, and a density setting written back to the device. A protocol-3 device and a protocol-4
 * device show which facts depend on the driver chosen at connect. A print job shows the printed
 * count following each reported copy, and a facade that never connected shows the defaults. Each
 * test builds its own device and facade through StandInFixture, whose @After closes both.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInPrinter;

/** Printer facts through PrinterFacade / JCPrinter: width, paper, RFID, history, printed count, versions. */
@RunWith(RobolectricTestRunner.class)
public class PrinterFactsTest extends StandInFixture {

    @Test
    public void factsOfAConnectedPrinter() throws Exception {
        // Model code 2049 with protocol version 3; the two versions set next are what the
        // printer's getters must echo.
        device = new StandInPrinter(2049, 3);
        device.softwareVersion = "5.12";
        device.hardwareVersion = "3.02";
        // Port 0 lets the device take any free port, and the port it actually bound is the one
        // passed to applySetting, which gives 0 when the connect succeeds.
        int port = device.startTcp(0);
        newFacade();
        assertEquals(0, facade.applySetting("127.0.0.1", port));
        assertEquals(11.81f, facade.getPrintWidth(), 0.001f);
        assertEquals("5.12", printer.getSoftwareVersion());
        assertEquals("3.02", printer.getHardwareVersion());
        assertTrue(facade.canUseFeature());
        assertEquals(0, facade.getPaperInfo().state);
        assertEquals(0, facade.getPrintedCount());
        // The history map holds a status code and a list of PrintingHistoryData; the first record
        // carries the same tag id and used metres (3) that getRfidParameters reports below.
        HashMap history = facade.getHistory();
        assertEquals(0, history.get("rfidHistoryMetresStatusCode"));
        PrintingHistoryData record = (PrintingHistoryData) ((List) history.get("rfidHistoryMetres")).get(0);
        assertEquals("04A1B2C3", record.rfidUuid);
        assertEquals(3, record.usedMetres);
        HashMap rfid = printer.getRfidParameters();
        assertEquals("04A1B2C3", rfid.get("RfidUuid"));
        assertEquals("6901234", rfid.get("RfidBarCode"));
        assertEquals(50, rfid.get("RfidAllPaperMetres"));
        assertEquals(3, rfid.get("RfidUsedPaperMetres"));
        // A 0 result from setDensity is checked against the device's stored setting, whose first
        // byte must now be 5.
        assertEquals(0, printer.setDensity(5));
        assertEquals(5, device.getSetting(PrinterConstants.KEY_DENSITY)[0]);
    }

    @Test
    public void configOfProtocolFourPrinterGivesDriverWidthBatteryAndPaperGap() throws Exception {
        device = new StandInPrinter(2049, 4);
        // These three config items are what the assertions below read back: a protocol-4 driver,
        // battery level 3, the print width and a paper gap of 24 pixels.
        device.config.put(4, new byte[]{0x01, 0x2C});
        device.config.put(6, new byte[]{3, 1});
        device.config.put(5, new byte[]{0x00});
        int port = device.startTcp(0);
        newFacade();
        assertEquals(0, facade.applySetting("127.0.0.1", port));
        assertTrue(printer.printerDriver instanceof ProtocolV4PrinterConfig);
        // powerLevel is static on JCPrinter, so it holds the last level read by any connect in
        // this JVM.
        assertEquals(3, JCPrinter.powerLevel);
        assertEquals(11.81f, facade.getPrintWidth(), 0.001f);
        PaperInfo paper = facade.getPaperInfo();
        assertEquals(0, paper.state);
        assertEquals(24, paper.gapHeightPixel);
        // Unlike the protocol-3 device in the test above, this one reports neither the feature nor
        // RFID support.
        assertFalse(facade.canUseFeature());
        assertFalse(printer.isRfidSupported());
    }

    @Test
    public void printedCountFollowsTheCopiesOfTheCurrentPage() throws Exception {
        for (int model : new int[]{2049, 770}) { // the PrinterTask family clears its page after the last copy
            // closeAll runs here as well because the @After only closes the last model's printer
            // and device, not the ones from the previous pass.
            closeAll();
            assertEquals(0, connectWifi(model, 3));
            final List<Integer> counts = new CopyOnWriteArrayList<>();
            // A one-element array and a final list, since the anonymous callback can only capture
            // effectively final locals.
            final boolean[] free = {false};
            printer.setTotalQuantity(4);
            facade.startPrint(3, 1, 1, new PrintCallback() {
                public void onBufferFree(int pageIndex, int bufferSize) {
                    free[0] = true;
                }

                public void onError(int errorCode, int printState) {
                }

                public void onError(int errorCode) {
                }

                public void onConcelJob(boolean isSuccess) {
                }

                public void onPause(boolean isSuccess) {
                }

                public void onResume(boolean isSuccess) {
                }

                public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) {
                    // Each report adds a pair: the printed count minus the copy index, then the
                    // printed count itself; for copy 3 the pair should be (0, 3).
                    counts.add(facade.getPrintedCount() - quantityIndex);
                    counts.add(facade.getPrintedCount());
                }

                public void onRibbonUsed(double usedRibbon) {
                }
            });
            // Polls for up to 3 s for onBufferFree, idling the main looper each round so callbacks
            // posted there can run; the page is committed only after that.
            for (long end = System.currentTimeMillis() + 3000; !free[0] && System.currentTimeMillis() < end; ) {
                idleMain();
                Thread.sleep(20);
            }
            Bitmap page = Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.BLACK);
            // An 80 by 48 all-black page; the loop below waits up to 6 s for a report whose count
            // reached 4.
            facade.commitData(0, page, 10, 6, 4, 0, 0, 0, 0, "");
            for (long end = System.currentTimeMillis() + 6000; !counts.contains(4) && System.currentTimeMillis() < end; ) {
                idleMain();
                Thread.sleep(20);
            }
            // each report runs on the main thread, so the count read there is the copy it reports
            for (int i = 0; i < counts.size(); i += 2) {
                assertEquals(model + " " + counts, 0, (int) counts.get(i));
            }
            // The last entry must be the count after the final copy, and getPrintedCount must
            // still give 4 once the reports stop.
            assertEquals(model + " " + counts, 4, (int) counts.get(counts.size() - 1));
            assertEquals(4, facade.getPrintedCount());
            assertTrue(facade.endJob());
        }
    }

    @Test
    public void factsWithoutConnectionAreDefaults() throws Exception {
        newFacade();
        // Without applySetting every fact comes from defaults: paper state -1, empty history,
        // RfidDataUtil's default parameters, width 8, versions "-1", and setDensity refused with
        // -1.
        assertEquals(-1, facade.getPaperInfo().state);
        assertTrue(facade.getHistory().isEmpty());
        assertEquals(RfidDataUtil.getDefaultRfidParam(true), printer.getRfidParameters());
        assertEquals(0, facade.getPrintedCount());
        assertEquals(8f, facade.getPrintWidth(), 0f);
        assertEquals("-1", printer.getSoftwareVersion());
        assertEquals("-1", printer.getHardwareVersion());
        assertFalse(facade.canUseFeature());
        assertEquals(-1, printer.setDensity(3));
        JCPrinter.printerModel = 2049; // the model code is known while the driver is not chosen yet
        assertFalse(printer.isRfidSupported());
    }
}
