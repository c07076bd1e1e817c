/*
 * Connects through Robolectric's Bluetooth shadows to devices named like other makes. It checks
 * that JCPrinter picks DetongPrinterDriver, ZpPrinterDriver or NewBeiyangPrinterDriver and sets
 * the matching model number, and it compares the bytes each driver writes to the shadow socket
 * with page heads and bit rows built here. page and rows share the pattern function black, so a
 * printed raster can be predicted bit for bit. connectPrintClose is the common path: connect,
 * startPrint, wait for onBufferFree, commit, read the socket's sink, wait for progress, endJob and
 * disconnect. The remaining tests cover a cancel during drawing, commitJob on image files,
 * switching makes, failed connections, and names that fall back to JCPrinter's own link or are
 * refused.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandInPrinter;

/** The other makes' drivers that JCPrinter.connectByAddress picks by Bluetooth name, and the names it refuses. */
@RunWith(RobolectricTestRunner.class)
public class OtherMakeDriversTest extends StandInFixture {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * A 24 x 16 dot page: 24 dots make exactly 3 bytes per row, so rows() needs no padding. This
     * is the "BITMAP 3 16" and "RASTER 3 16" in the heads.
     */
    static final int W = 24, H = 16;
    /** Each make's page head for a W x H page, paper type 1 and density 3. */
    static final String DETONG = "SIZE 3.0 2.0 0\r\nGAP 2\r\nDENSITY 2\r\nBITMAP 3 16\r\n", B3 = "PAGE 0 0 24 16 0 1\r\nRASTER 3 16\r\n",
            T2 = "TS 24,16\r\nTG 0,0,3,16\r\n";

    /**
     * Records only the events the tests wait on or compare. Pause, resume and ribbon calls are
     * ignored.
     */
    final PrintCallback printCallback = new PrintCallback() {
        public void onBufferFree(int pageIndex, int bufferSize) { events.add("bufferFree"); }
        public void onError(int errorCode, int printState) { events.add("error:" + errorCode + ":" + printState); }
        public void onError(int errorCode) { events.add("error:" + errorCode); }
        public void onConcelJob(boolean isSuccess) { events.add("jobEnd:" + isSuccess); }
        public void onPause(boolean isSuccess) { }
        public void onResume(boolean isSuccess) { }
        public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) { events.add("progress:" + pageIndex + ":" + quantityIndex); }
        public void onRibbonUsed(double usedRibbon) { }
    };
    /**
     * The shadow socket for MAC. assertReceived reads it, and the tests check its connected state.
     */
    BluetoothSocket socket;
    /** What connectPrintClose commits: this page at this paper type, unless labels and their props are set. */
    Bitmap page = page(W, 0);
    /**
     * The second argument of startPrint. pagesAreFittedToTheHead switches it to 2 for the B3
     * shift.
     */
    int paperType = 1;
    List<String> labels, props;

    /** A fresh SDK, no events, and a shadow device of this name (null: no name); keeps the one socket the shadow hands out. */
    void shadowDevice(String name) throws Exception {
        ShadowBluetoothDevice.reset(); // a socket of its own
        events.clear();
        newFacade();
        // The permission is granted on each fresh facade before the SDK touches the device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.getSppUuid());
    }

    /** Pattern k's dots; k tells the pages apart. */
    static boolean black(int x, int y, int k) {
        // A dot is black on a diagonal every 7 columns, moved by 2 per row and by k, and always in
        // column W - 1. For example, k = 0 and y = 0 give x = 0, 7, 14, 21 and 23. Column 23 stays
        // column 23 on wider pages too.
        return (x + 2 * y + k) % 7 == 0 || x == W - 1;
    }

    /** A page of pattern k, width x H, drawn dot by dot. */
    static Bitmap page(int width, int k) {
        // Drawn pixel by pixel with the same black test that rows uses, so the expected raster and
        // the image agree exactly.
        Bitmap page = Bitmap.createBitmap(width, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < width; x++) {
                page.setPixel(x, y, black(x, y, k) ? Color.BLACK : Color.WHITE);
            }
        }
        return page;
    }

    /** Rows of `shift` blank dots and then `width` dots of pattern k, 1 bit per pixel, MSB first, 1 = black. */
    static byte[] rows(int width, int k, int shift) {
        // Rows are padded to whole bytes after the shift. For example, width 24 with shift 40
        // gives (40 + 24 + 7) / 8 = 8 bytes per row, the first 5 of them blank.
        int bytesPerRow = (shift + width + 7) / 8;
        byte[] rows = new byte[bytesPerRow * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < width; x++) {
                if (black(x, y, k)) {
                    // Dot shift + x goes into byte (shift + x) / 8, at mask 0x80 >> (shift + x) %
                    // 8. For example, x = 23 with shift 0 sets 0x01 in byte 2.
                    rows[y * bytesPerRow + (shift + x) / 8] |= (byte) (0x80 >> ((shift + x) % 8));
                }
            }
        }
        return rows;
    }

    static byte[] rows() {
        // The rows of the default 24-dot page of pattern 0, with no shift.
        return rows(W, 0, 0);
    }

    /**
     * Joins strings (as bytes in the platform's default charset) and byte arrays, in order, into
     * one expected wire image. The commands here are plain ASCII lines ending in CRLF.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof byte[] ? (byte[]) part : part.toString().getBytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Alternates idleMain with 10 ms sleeps until the event is recorded or 5 s pass, then fails
     * with the events seen.
     */
    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            idleMain();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /** Connects by the device name through the facade as an app does. */
    void connect(String name, Class<?> driver, int model) throws Exception {
        shadowDevice(name);
        // queryInfo both connects and picks the driver; 0 means success.
        assertEquals(0, facade.queryInfo(MAC));
        assertTrue(driver.isInstance(printer.printerDriver));
        assertEquals(model, JCPrinter.printerModel);
        // The socket created in shadowDevice is the one the driver connected.
        assertTrue(socket.isConnected());
        // The connect event carries the address and the result 0.
        assertTrue(events.contains("connect:" + MAC + ":0"));
    }

    /**
     * Connects by the device name, prints one page (density 3, paperType, print mode 1) or the labels through the
     * facade as an app does, checks the socket received exactly `wire`, ends the job and disconnects.
     */
    void connectPrintClose(String name, Class<?> driver, int model, byte[] wire) throws Exception {
        connect(name, driver, model);
        // The density 3 passed here appears as "DARKNESS 3" on B3 and "TD 3" on T2, while the
        // Detong head shows "DENSITY 2".
        facade.startPrint(3, paperType, 1, printCallback);
        // A page is committed only after onBufferFree, as an app does.
        await("bufferFree");
        if (labels == null) {
            // 3 and 2 are the page's width and height, seen as "SIZE 3.0 2.0" in the Detong head:
            // 24 dots over 3 is 8 dots per mm.
            facade.commitData(0, page, 3, 2, 1, 0, 0, 0, 0, "");
        } else {
            facade.commitData(labels, props);
        }
        // The wire is compared before progress is awaited. Reading stops once wire.length bytes
        // have arrived, so bytes written after that point are not part of this check.
        assertReceived(wire);
        // The progress awaited is that of the last page: page 1 for a bitmap, or the label count
        // (2 in the label test), copy 1.
        await("progress:" + (labels == null ? 1 : labels.size()) + ":1");
        assertTrue(facade.endJob());

        facade.disconnect();
        assertFalse(socket.isConnected());
        // Disconnecting resets the static model to -1.
        assertEquals(-1, JCPrinter.printerModel);
    }

    /** The socket receives exactly `wire`. */
    void assertReceived(byte[] wire) throws Exception {
        // The sink holds what the driver wrote to the socket's output stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        // Reads whatever is available in chunks until at least wire.length bytes have arrived or 5
        // s pass. A shortfall shows as the received text in the assertion message.
        while (got.size() < wire.length && System.currentTimeMillis() < end) {
            int n = sink.available();
            if (n > 0) {
                byte[] b = new byte[n];
                got.write(b, 0, sink.read(b));
            } else {
                Thread.sleep(5);
            }
        }
        assertArrayEquals(new String(got.toByteArray()), wire, got.toByteArray());
    }

    @Test
    public void detongNamePrintsThroughLpapi() throws Exception {
        // The name pattern gives model 99. The wire is the head, then 16 rows of 3 bytes, then
        // PRINT.
        connectPrintClose("B11-12345678", DetongPrinterDriver.class, 99, bytes(DETONG, rows(), "PRINT\r\n"));
        assertTrue(events.contains("disconnect"));
    }

    @Test
    public void b3NamePrintsThroughZpPrinter() throws Exception {
        // DARKNESS is sent once per job, ahead of the first page head; labelJsonPrintsOnEachMake
        // shows it is not repeated for a second page.
        connectPrintClose("B3_1234", ZpPrinterDriver.class, 52993, bytes("DARKNESS 3\r\n", B3, rows(), "FEED\r\n"));
        assertTrue(events.contains("disconnect"));
    }

    @Test
    public void t2NamePrintsThroughBpltCommands() throws Exception {
        // TM, TT and TD open the job once; the T2 page head and "TP 1" come once per page.
        connectPrintClose("T2-0001", NewBeiyangPrinterDriver.class, 53249, bytes("TM 1\r\nTT 1\r\nTD 3\r\n", T2, rows(), "TP 1\r\n"));
    }

    /** A page wider than the Detong head (384 dots) loses its right side; label type 5 (paper type 2) on B3 moves it right by 40 dots. */
    @Test
    public void pagesAreFittedToTheHead() throws Exception {
        // A 400-dot page. The Detong head keeps the first 384 dots, 48 bytes per row, and "SIZE
        // 48.0" is 384 dots at 8 per mm.
        page = page(400, 0);
        connectPrintClose("B11-12345678", DetongPrinterDriver.class, 99, bytes(
                "SIZE 48.0 2.0 0\r\nGAP 2\r\nDENSITY 2\r\nBITMAP 48 16\r\n", rows(384, 0, 0), "PRINT\r\n"));
        page = page(W, 0);
        paperType = 2;
        // The 40-dot shift plus 24 dots gives the 64-dot PAGE width and 8 bytes per row. Paper
        // type 2 shows as the trailing 5 in PAGE.
        connectPrintClose("B3_1234", ZpPrinterDriver.class, 52993, bytes(
                "DARKNESS 3\r\nPAGE 0 0 64 16 0 5\r\nRASTER 8 16\r\n", rows(W, 0, 40), "FEED\r\n"));
    }

    /**
     * cancelJob while the B3 task waits to draw a page: the page still prints and is reported, and the task stops.
     * The test holds the task's lock until the print thread waits for it, then cancels.
     */
    @Test
    public void b3CancelWhileAPageIsDrawn() throws Exception {
        connect("B3_1234", ZpPrinterDriver.class, 52993);
        // The test synchronizes on this task's own lock to hold the print thread back.
        ZpPrintTask task = (ZpPrintTask) printer.printerDriver.getPrintTask();
        facade.startPrint(3, paperType, 1, printCallback);
        await("bufferFree");
        // While the test holds task.lock, the print thread blocks in drawPages, so cancelJob runs
        // while the committed page is still waiting to be drawn.
        synchronized (task.lock) {
            facade.commitData(0, page, 3, 2, 1, 0, 0, 0, 0, "");
            long end = System.currentTimeMillis() + 5000;
            // Polls thread states until some thread is blocked with drawPages at the top of its
            // stack, or 5 s pass.
            while (!blockedIn("drawPages") && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertTrue(blockedIn("drawPages"));
            // cancelJob returns true while the page is still waiting for the lock.
            assertTrue(task.cancelJob(null, null, printCallback));
        }
        // After the lock is released, the held page is still drawn and sent in full.
        assertReceived(bytes("DARKNESS 3\r\n", B3, rows(), "FEED\r\n"));
        await("progress:1:1");
    }

    /** Some thread waits for a lock in this method. */
    static boolean blockedIn(String method) {
        // Only BLOCKED threads count, that is, threads waiting to enter a monitor, and only when
        // the method is the top frame. A thread sleeping or waiting inside drawPages does not
        // count.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey().getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** A label JSON of a W x H image element of pattern k. */
    static String label(int k) {
        // Width 3 and height 2 mm match the 24 x 16 image at 8 dots per mm, so the expected wire
        // uses the image's own rows.
        return "{\"width\":3,\"height\":2,\"elements\":[{\"type\":\"image\",\"imageData\":\""
                + Base64BitmapUtil.bitmapToBase64(page(W, k)) + "\",\"x\":0,\"y\":0,\"width\":3,\"height\":2}]}";
    }

    /** Two label JSONs, each with an image of its own, print on each make as their images' rows. */
    @Test
    public void labelJsonPrintsOnEachMake() throws Exception {
        // Patterns 0 and 3 differ, so pages that were swapped or repeated would fail the
        // comparison.
        labels = Arrays.asList(label(0), label(3));
        String info = "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":3,\"height\":2}}";
        props = Arrays.asList(info, info);
        // For two labels, each page repeats its full head, rows and end command. Only B3's
        // DARKNESS and T2's three opening commands appear once.
        connectPrintClose("B11-12345678", DetongPrinterDriver.class, 99, bytes(
                DETONG, rows(), "PRINT\r\n", DETONG, rows(W, 3, 0), "PRINT\r\n"));
        connectPrintClose("B3_1234", ZpPrinterDriver.class, 52993, bytes(
                "DARKNESS 3\r\n", B3, rows(), "FEED\r\n", B3, rows(W, 3, 0), "FEED\r\n"));
        connectPrintClose("T2-0001", NewBeiyangPrinterDriver.class, 53249, bytes(
                "TM 1\r\nTT 1\r\nTD 3\r\n", T2, rows(), "TP 1\r\n", T2, rows(W, 3, 0), "TP 1\r\n"));
    }

    /**
     * The Detong and B3 tasks' own commitJob prints an image file in the template's printQuantity copies; a missing
     * file or a template that is not JSON reports 1540.
     */
    @Test
    public void commitJobPrintsImageFileCopies() throws Exception {
        // Writes the default page to a temporary PNG as the image file that commitJob is given.
        File image = File.createTempFile("page", ".png");
        image.deleteOnExit();
        FileOutputStream out = new FileOutputStream(image);
        page.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String copies = "{\"printQuantity\":2}";
        // For each make: name, driver, model, the page head commitJob sends, and the page end.
        // These heads carry GAP 0, paper type 0 and no density, unlike the startPrint path.
        Object[][] makes = {{"B11-12345678", DetongPrinterDriver.class, 99, "SIZE 3.0 2.0 0\r\nGAP 0\r\nBITMAP 3 16\r\n", "PRINT\r\n"},
                {"B3_1234", ZpPrinterDriver.class, 52993, "PAGE 0 0 24 16 0 0\r\nRASTER 3 16\r\n", "FEED\r\n"}};
        for (Object[] make : makes) {
            connect((String) make[0], (Class<?>) make[1], (Integer) make[2]);
            PrintTaskBase task = (PrintTaskBase) printer.printerDriver.getPrintTask();
            // The job is started on the task directly, not through the facade.
            task.startJob(printCallback);
            // The two bad inputs are a path that does not exist and a template that is not JSON.
            // Events are cleared before each, so each must produce exactly error 1540 and nothing
            // else.
            for (String[] bad : new String[][]{{image.getPath() + ".gone", copies}, {image.getPath(), "copies: 2"}}) {
                events.clear();
                task.commitJob(bad[0], bad[1], "", null, null);
                assertEquals(Arrays.asList("error:1540"), events);
            }
            task.commitJob(image.getPath(), copies, "", null, null);
            // printQuantity 2 sends the same head, rows and end twice.
            assertReceived(bytes(make[3], rows(), make[4], make[3], rows(), make[4]));
            facade.disconnect();
        }
    }

    /** Switching from a T2 printer to a B3 one closes the T2 link first. */
    @Test
    public void b3ConnectClosesOpenT2Link() throws Exception {
        shadowDevice("T2-0001");
        assertEquals(0, facade.queryInfo(MAC));
        // Keeps the T2 socket, because socket would refer to a new one after another shadowDevice
        // call.
        BluetoothSocket t2 = socket;
        ShadowBluetoothDevice.reset(); // the next device gets a socket of its own
        BluetoothDevice b3 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(b3).setName("B3_1234");
        assertEquals(0, facade.queryInfo(b3.getAddress()));
        // Connecting the B3 device closed the T2 socket, although disconnect was never called.
        assertFalse(t2.isConnected());
    }

    /** A device of each make that does not answer: -1, no driver kept, no model. */
    @Test
    public void unreachableDeviceOfEachMakeFails() throws Exception {
        // One name per make's name pattern, each tried on a fresh facade.
        for (String name : new String[]{"U21-123456789", "B3_12345", "BTP-0001"}) {
            shadowDevice(name);
            socket.close(); // a closed shadow socket fails to connect
            assertEquals(name, -1, facade.queryInfo(MAC));
            // A failed connection keeps no driver and leaves the model at -1.
            assertEquals(name, null, printer.printerDriver);
            assertEquals(name, -1, JCPrinter.printerModel);
        }
    }

    /** No pattern: JCPrinter's own Bluetooth link and protocol; no name or a name starting with RF-BHS: refused. */
    @Test
    public void otherNamesTakeJCPrintersOwnPaths() throws Exception {
        shadowDevice("RF-BHS-0001");
        // A name starting with RF-BHS fails before any connection object exists, and the socket
        // never connects.
        assertEquals(-1, facade.queryInfo(MAC));
        assertEquals(null, printer.connection); // refused before any link is tried
        assertFalse(socket.isConnected());

        shadowDevice(null);
        // Without a name, the attempt fails and ends with a disconnect event.
        assertEquals(-1, facade.queryInfo(MAC));
        assertEquals("disconnect", events.get(events.size() - 1));
        assertFalse(socket.isConnected());

        shadowDevice("Plain-0001");
        // With a plain name, JCPrinter opens its own BluetoothConnection, which needs the adapter
        // enabled. The static socket is cleared so the thread below waits for the new one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothConnection.socket = null;
        device = new StandInPrinter(2049, 2);
        Thread server = new Thread() {
            public void run() { // the stand-in answers on the socket BluetoothConnection opens
                BluetoothSocket s;
                try {
                    // Serves only once the SDK's socket exists and is connected. Before that, the
                    // shadow streams would not be the ones the SDK uses.
                    while ((s = BluetoothConnection.socket) == null || !s.isConnected()) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                device.serve(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
            }
        };
        // A daemon thread, so a thread still waiting does not keep the test JVM alive.
        server.setDaemon(true);
        server.start();
        // The device answers as model 2049, which JCPrinter then reports.
        assertEquals(0, facade.queryInfo(MAC));
        assertTrue(printer.connection instanceof BluetoothConnection);
        assertEquals(2049, JCPrinter.printerModel);
    }
}
