/*
 * Drives firmware and main-board upgrades through the info setter of a printer connected over TCP
 * to a StandInPrinter, and records every callback report, in order, in the upgrade list. connect
 * builds a fresh device for a model, protocol and hardware version, connects the facade and clears
 * the list; upgrade pauses the heartbeat and starts the request. Reports arrive on other threads,
 * so waitFor polls the list and assertHeartbeatOn polls the heartbeat switch. Wrapped streams
 * replay links that hand replies on in 5-byte pieces, or that answer the check-code frame before
 * the write returns.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInPrinter;

/** Firmware and main-board upgrades through the connected printer's info setter, with progress and cancel. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest extends StandInFixture {

    /**
     * A CopyOnWriteArrayList, because callbacks add to it from the upgrade's thread while the test
     * thread reads it.
     */
    final List<String> upgrade = new CopyOnWriteArrayList<>();
    final UpDateDeviceSoftWareCallback upgradeCallback = new UpDateDeviceSoftWareCallback() {
        public void onUpdateAbnormal(int code) {
            upgrade.add("abnormal:" + code);
        }

        public void onUpgradeProgress(String progress) {
            upgrade.add(progress);
        }

        public void onUpgradeSuccess() {
            upgrade.add("success");
        }
    };

    /** A refused main-board upgrade leaves the heartbeat paused; the switch is static. */
    @After
    public void heartbeatOn() {
        // Runs after every test, so a refused upgrade that leaves the heartbeat paused cannot
        // carry over into the next test.
        HeartbeatManager.getInstance().setEnabled(true);
    }

    static byte[] image(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes 0, 7, 14 and so on, wrapping past 255, so the image is not uniform and a
            // shifted or dropped byte shows up in the comparison.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    PrinterInfoSetter connect(int model, int protocol, String hardware) throws Exception {
        // A fresh PrinterInfo, so nothing from the previous connection is read.
        JCPrinter.printerInfo = new com.melbebex.www.jcprintersdk.bean.PrinterInfo();
        device = new StandInPrinter(model, protocol);
        device.hardwareVersion = hardware;
        // Port 0 lets the system choose a free port; startTcp returns the one it bound.
        int port = device.startTcp(0);
        newFacade();
        assertEquals(0, facade.applySetting("127.0.0.1", port));
        // Cleared after connecting, so only the coming upgrade's reports are checked.
        upgrade.clear();
        return printer.printerDriver.getInfoSetter();
    }

    void waitFor(String entry, long ms) throws InterruptedException {
        // Polls every 20 ms until the entry is present or ms have passed; it never fails by
        // itself, so the assertions after it report a timeout.
        for (long end = System.currentTimeMillis() + ms; !upgrade.contains(entry) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** The upgrade's end (every end turns the heartbeat on again, just after its last report). */
    static void assertHeartbeatOn() throws InterruptedException {
        // Waits up to 3 s, because the heartbeat comes back on only after the last report and
        // possibly on another thread.
        for (long end = System.currentTimeMillis() + 3000; !HeartbeatManager.getInstance().isEnabled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(HeartbeatManager.getInstance().isEnabled());
    }

    void upgrade(PrinterInfoSetter setter, boolean mainBoard, byte[] image, String crc) {
        upgrade(setter, mainBoard, image, crc, printer.getOutputStream(), printer.getInputStream());
    }

    void upgrade(PrinterInfoSetter setter, boolean mainBoard, byte[] image, String crc, OutputStream out, InputStream in) {
        // Passes the connected printer's own hardware version on to the setter.
        String hardware = printer.getHardwareVersion();
        // the caller pauses the heartbeat (no SDK call starts an upgrade); every end of an upgrade turns it on again
        PrintStateManager.getInstance().setHeartbeat(false);
        if (mainBoard) {
            // Both kinds get the same version strings, image and check value; only the setter
            // method differs.
            setter.setMainControlPanelUpgrade("4.05", hardware, "4.06", image, crc, out, in, upgradeCallback);
        } else {
            setter.setUpdateFirmwareRequest("4.05", hardware, "4.06", image, crc, out, in, upgradeCallback);
        }
    }

    /** The printer's input over a link that hands a reply on in pieces: available() and each read give at most 5 bytes. */
    static InputStream inPieces(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int available() throws IOException {
                // At most 5 bytes, so a 13-byte frame takes at least three reads.
                return Math.min(5, super.available());
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(5, len));
            }
        };
    }

    /** The printer's output over a link whose write of the check-code frame returns once the printer's answer is in. */
    static OutputStream answeredAtOnce(OutputStream out, final InputStream in) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Flushed before waiting, or the printer would never see the frame and could not
                // answer it.
                out.write(b, off, len);
                out.flush();
                // Byte 2 of a frame holds the command; only CMD_FW_CRC_SEND frames wait.
                boolean checkCode = len > 2 && b[off + 2] == (byte) PrinterConstants.CMD_FW_CRC_SEND;
                // Blocks for up to 3 s until the printer's answer is readable, so the reply is
                // already buffered when the setter starts to read.
                for (long end = System.currentTimeMillis() + 3000; checkCode && in.available() == 0 && System.currentTimeMillis() < end; ) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait and returns without raising an error.
                        return;
                    }
                }
            }
        };
    }

    /**
     * The setter families with CRC frames of 13 bytes: FirmwareUpgradePrinterInfoSetter, ConfigBasedInfoSetter, PrinterSettingsImpl, P1,
     * PrinterSetterImpl, PrinterInfoSetterImpl, FirmwareUpdater, D101FirmwareUpdater.
     */
    static final int[][] CRC_FAMILIES = {{770, 2}, {2049, 4}, {2049, 3}, {3584, 3}, {513, 2}, {512, 2}, {1792, 3}, {256, 3}};

    /** Every setter family's firmware upgrade (CRC frames; XOR frames where old hardware asks for them). */
    @Test
    public void firmwareUpgradeReportsProgressThenSuccessInEveryFamily() throws Exception {
        // Each row is model, protocol and hardware version; the 1.01 rows are the older hardware.
        Object[][] families = {{2049, 3, "4.01"}, {2049, 4, "4.01"}, {512, 2, "4.01"}, {512, 2, "1.01"}, {513, 2, "4.01"},
                {513, 2, "1.01"}, {770, 2, "4.01"}, {3584, 3, "4.01"}, {3840, 3, "4.01"}, {1792, 3, "4.01"}, {256, 3, "4.01"}};
        byte[] image = image(400);
        for (Object[] family : families) {
            String at = Arrays.toString(family);
            PrinterInfoSetter setter = connect((Integer) family[0], (Integer) family[1], (String) family[2]);
            upgrade(setter, false, image, DataGenerator.generateCyclicRedundancyCheckValue(image));
            waitFor("success", 8000);
            // The full report sequence and nothing more: progress 50, then 100, then success.
            assertEquals(at, Arrays.asList("50", "100", "success"), upgrade);
            // Exactly one image is stored, and it is byte for byte the image sent.
            assertEquals(at, 1, device.getFirmwares().size());
            assertArrayEquals(at, image, device.getFirmwares().get(0));
            assertHeartbeatOn();
            closeAll();
        }
    }

    /** Upgrades every CRC family over its link, replies handed on in pieces or the check code answered at once. */
    void upgradeEveryCrcFamily(boolean replyInPieces) throws Exception {
        byte[] image = image(400);
        for (int[] family : CRC_FAMILIES) {
            String at = Arrays.toString(family);
            PrinterInfoSetter setter = connect(family[0], family[1], "4.01");
            // Each run uses one of the two link behaviours, never both.
            OutputStream out = replyInPieces ? printer.getOutputStream() : answeredAtOnce(printer.getOutputStream(), printer.getInputStream());
            InputStream in = replyInPieces ? inPieces(printer.getInputStream()) : printer.getInputStream();
            upgrade(setter, false, image, DataGenerator.generateCyclicRedundancyCheckValue(image), out, in);
            waitFor("success", 8000);
            assertEquals(at, Arrays.asList("50", "100", "success"), upgrade);
            assertArrayEquals(at, image, device.getFirmwares().get(0));
            assertHeartbeatOn();
            closeAll();
        }
    }

    /** A frame read before all of it came is read on to its end; nothing of the frame before it is taken for it. */
    @Test
    public void firmwareUpgradeReadsRepliesThatArriveInPieces() throws Exception {
        upgradeEveryCrcFamily(true);
    }

    /** The printer's answer to the check code, there before the write returns, is the first progress frame read. */
    @Test
    public void promptAnswerToTheCheckCodeIsRead() throws Exception {
        upgradeEveryCrcFamily(false);
    }

    @Test
    public void mainBoardUpgradeWhereSupportedElseRefused() throws Exception {
        byte[] image = image(400);
        String crc = DataGenerator.generateCyclicRedundancyCheckValue(image);
        // 3584 accepts a main-board upgrade and stores it like firmware.
        upgrade(connect(3584, 3, "4.01"), true, image, crc);
        waitFor("success", 8000);
        assertEquals(Arrays.asList("50", "100", "success"), upgrade);
        assertArrayEquals(image, device.getFirmwares().get(0));
        closeAll();
        upgrade(connect(2049, 3, "4.01"), true, image, crc);
        // Checked without waiting, so the refusal with code 2 has to be reported during the setter
        // call itself.
        assertEquals(Arrays.asList("abnormal:2"), upgrade);
    }

    @Test
    public void cancelStopsFirmwareAndMainBoardUpgrades() throws Exception {
        // 4000 bytes, so the upgrade is still running when the first report, 5, comes in and the
        // cancel is sent.
        byte[] image = image(4000);
        String crc = DataGenerator.generateCyclicRedundancyCheckValue(image);
        for (int model : new int[]{2049, 3584}) {
            boolean mainBoard = model == 3584;
            PrinterInfoSetter setter = connect(model, 3, "4.01");
            upgrade(setter, mainBoard, image, crc);
            waitFor("5", 5000);
            if (mainBoard) {
                setter.cancelMainControlPanelUpgrade();
            } else {
                setter.cancelUpdateFirmwareRequest();
            }
            assertHeartbeatOn();
            // At most two reports with 5 first: the cancel stops the upgrade soon after it is
            // sent, and no image is stored.
            assertTrue(upgrade.toString(), upgrade.size() <= 2 && upgrade.get(0).equals("5"));
            assertEquals(0, device.getFirmwares().size());
            closeAll();
        }
    }

    /** A refused image ends the upgrade with 4 and turns the heartbeat on again, here and on the P1 family (3584). */
    @Test
    public void imageNotMatchingItsChecksumIsRefused() throws Exception {
        byte[] image = image(400);
        for (int model : new int[]{2049, 3584}) {
            upgrade(connect(model, 3, "4.01"), false, image, "00000000");
            // Waits up to 3 s for the refusal code 4; the next assertion then checks that no other
            // report came.
            waitFor("abnormal:4", 3000);
            assertEquals(Arrays.asList("abnormal:4"), upgrade);
            assertEquals(0, device.getFirmwares().size());
            assertHeartbeatOn();
            closeAll();
        }
    }
}
