/*
 * Runs print jobs as an app does, through PrinterFacade, against a StandInPrinter reached over TCP
 * or Robolectric's Bluetooth shadow, and also drives single print tasks directly against
 * ScriptedLink replies. The printCallback records every PrintCallback call in job and commits a
 * page on each onBufferFree while toCommit is positive, so a test decides how many pages the app
 * sends by setting toCommit before startPrint. Pages are drawn at the task's own resolution by
 * draw, and assertRows compares them row by row with what the device recorded. Tests wait with
 * await, which counts events by prefix and runs the main looper between checks. closeAll between
 * connections keeps one family's link from reaching the next.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInPrinter;

/** Print jobs as an app runs them through PrinterFacade, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest extends StandInFixture {
    /**
     * Page size in mm. mm2Pix turns it into each task's dots, and ribbon reports in
     * everyFamilysTaskPrintsThePage are compared with these two values.
     */
    static final float W_MM = 10, H_MM = 5;
    static final String MAC = "00:11:22:33:44:55";

    /** Every PrintCallback call, as "name:args". */
    final List<String> job = new CopyOnWriteArrayList<>();
    /** Commits the app still makes, one per onBufferFree. */
    final AtomicInteger toCommit = new AtomicInteger();
    /**
     * Copies per committed bitmap page, passed as commitData's quantity.
     */
    int copies = 1;
    Bitmap page;
    /** What one commit sends: the bitmap page, unless a test sets label JSON pages and their props. */
    volatile List<String> labels, props;

    final PrintCallback printCallback = new PrintCallback() {
        public void onBufferFree(int pageIndex, int bufferSize) {
            // getAndDecrement keeps going below zero, so once the budget is spent every later
            // onBufferFree commits nothing. For example, with toCommit at 2, the first two calls
            // commit and the third sees 0 and returns.
            if (toCommit.getAndDecrement() <= 0) {
                return;
            }
            if (labels == null) {
                // Width and height in mm, then the copies for this page. The trailing zeros and
                // the empty string are passed as they stand.
                facade.commitData(0, page, W_MM, H_MM, copies, 0, 0, 0, 0, "");
            } else {
                facade.commitData(labels, props);
            }
        }
        public void onError(int errorCode, int printState) { job.add("error:" + errorCode + ":" + printState); }
        public void onError(int errorCode) { job.add("error:" + errorCode); }
        public void onConcelJob(boolean isSuccess) { job.add("end:" + isSuccess); }
        public void onPause(boolean isSuccess) { job.add("pause:" + isSuccess); }
        public void onResume(boolean isSuccess) { job.add("resume:" + isSuccess); }
        public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) { job.add("progress:" + pageIndex + ":" + quantityIndex); }
        public void onRibbonUsed(double usedRibbon) { job.add("ribbon:" + usedRibbon); }
    };

    /** Connects to a stand-in of this model and protocol; a protocol-4 one also reports that it writes RFID labels. */
    BasePrintTask connect(int model, int protocol) throws Exception {
        device = new StandInPrinter(model, protocol);
        device.config.put(3, new byte[]{0x01});
        // startTcp(0) returns the port the device serves on, which applySetting then connects to.
        int port = device.startTcp(0);
        newFacade();
        assertEquals(0, facade.applySetting("127.0.0.1", port));
        // The page is drawn only after connecting, because its size in dots depends on the task
        // the driver picked.
        return drawPage();
    }

    /** The driver's task, and the page drawn at its resolution. */
    BasePrintTask drawPage() {
        BasePrintTask task = (BasePrintTask) printer.printerDriver.getPrintTask();
        // mm2Pix of 10 x 5 mm gives the page size in this task's dots, so each family's page has
        // its own size in dots.
        page = draw(task.mm2Pix(W_MM), task.mm2Pix(H_MM));
        return task;
    }

    /** The same over Bluetooth: JCPrinter's own link to the stand-in behind Robolectric's socket. */
    BasePrintTask connectBluetooth(int model, int protocol) throws Exception {
        device = new StandInPrinter(model, protocol);
        newFacade();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A name with no other make's pattern, so JCPrinter uses its own Bluetooth link.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("StandIn-0001");
        // Cleared so the server thread waits for the socket this connection opens, not one left
        // over from an earlier test.
        BluetoothConnection.socket = null;
        Thread server = new Thread() {
            public void run() { // serves the socket that the SDK opens; the test thread stays the SDK's reader
                try {
                    // Polls every 1 ms until the SDK has created its socket, then serves the
                    // device on that socket's shadow streams.
                    while (BluetoothConnection.socket == null) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                ShadowBluetoothSocket socket = shadowOf(BluetoothConnection.socket);
                device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
            }
        };
        // A daemon thread, so a server still waiting cannot keep the JVM running.
        server.setDaemon(true);
        server.start();
        assertEquals(0, facade.queryInfo(MAC));
        return drawPage();
    }

    /** Black dots, dense first and last rows and blank bands, 3 white columns at each side. */
    static Bitmap draw(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < h; y++) {
            for (int x = 3; x < w - 3; x++) {
                // Row 0 and the last row are solid between the 3-dot side margins. Rows in even
                // 8-row bands (0 to 7, 16 to 23, and so on) get a diagonal dot every 7 columns,
                // and rows in odd bands stay blank, so any trimming or shifting of rows shows up
                // in the comparison. For example, rows 8 to 15 are empty unless one of them is the
                // last row.
                if (y == 0 || y == h - 1 || (y / 8 % 2 == 0 && (x + 2 * y) % 7 == 0)) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    static BitSet black(Bitmap bitmap, int y) {
        // Only exact Color.BLACK pixels are set. BitSet equality ignores clear bits past the last
        // set one, so a row compares equal to the printer's row whatever width each has.
        BitSet black = new BitSet();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, y) == Color.BLACK) {
                black.set(x);
            }
        }
        return black;
    }

    /** The printer got the bitmap's rows from..to-1 as its rows 0.. . */
    static void assertRows(String what, Bitmap bitmap, int from, int to, StandInPrinter.Page got) {
        // The device must have recorded exactly to - from rows. Bitmap row y is compared with
        // recorded row y - from.
        assertEquals(what + " rows", to - from, got.lines.size());
        for (int y = from; y < to; y++) {
            assertEquals(what + " row " + y, black(bitmap, y), got.lines.get(y - from));
        }
    }

    static void assertRows(String what, Bitmap bitmap, StandInPrinter.Page got) {
        assertRows(what, bitmap, 0, bitmap.getHeight(), got);
    }

    void await(String what, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s, running the main looper between checks so callbacks posted there can
        // arrive.
        while (count(what) < count && System.currentTimeMillis() < end) {
            idleMain();
            Thread.sleep(10);
        }
        // The message names the static model and the whole job log, so a timeout shows which
        // family stalled and what it reported.
        assertTrue(JCPrinter.printerModel + ": " + count + " x " + what + " in " + job, count(what) >= count);
    }

    int count(String prefix) {
        // Counts by prefix: "progress" counts every progress call, while "error:96:3" matches only
        // that exact error.
        int n = 0;
        for (String event : job) {
            n += event.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** Bitmap job: pages committed on onBufferFree, onProgress per copy, endJob ends it with onConcelJob(true). */
    @Test
    public void bitmapJob() throws Exception {
        connect(768, 2);
        copies = 2;
        // Two commits of two copies each. setTotalQuantity(4) matches 2 pages x 2 copies, the four
        // progress calls awaited below.
        toCommit.set(2);
        printer.setTotalQuantity(4);
        facade.startPrint(3, 1, 1, printCallback);
        await("progress", 4);
        // Progress runs copy by copy within a page before moving to the next page.
        assertEquals(Arrays.asList("progress:1:1", "progress:1:2", "progress:2:1", "progress:2:2"), job.subList(0, 4));
        assertTrue(facade.endJob());
        // onConcelJob(true) arrives only after endJob.
        await("end:true", 1);
        List<StandInPrinter.Page> pages = device.getPages();
        // The device records each page once, with its copy count, not once per copy.
        assertEquals(2, pages.size());
        for (StandInPrinter.Page got : pages) {
            assertEquals(2, got.copies);
            assertRows("page", page, got);
        }
    }

    static String label(Bitmap bitmap) {
        return "{\"width\":" + W_MM + ",\"height\":" + H_MM + ",\"elements\":[{\"type\":\"image\",\"imageData\":\""
                + Base64BitmapUtil.bitmapToBase64(bitmap) + "\",\"x\":0,\"y\":0,\"width\":" + W_MM + ",\"height\":" + H_MM + "}]}";
    }

    static String props(int copies, String info) {
        return "{\"printerImageProcessingInfo\":{\"printQuantity\":" + copies + info + "}}";
    }

    /** Label JSON job: pages rendered by the renderer stand-in print as the label's image, in their copies. */
    @Test
    public void labelJsonJob() throws Exception {
        connect(512, 0);
        String size = ",\"width\":" + W_MM + ",\"height\":" + H_MM;
        labels = Arrays.asList(label(page), label(page));
        // The first label asks for 2 copies with zero margins, the second for 1 with no margin
        // entry, giving three progress calls in all.
        props = Arrays.asList(props(2, size + ",\"margin\":[0,0,0,0]"), props(1, size));
        // One commit carries both labels, so one onBufferFree is enough.
        toCommit.set(1);
        // startPrintCopies' fourth argument is the colour mode (0: one colour)
        facade.startPrintCopies(3, 1, 1, 0, printCallback);
        await("progress", 3);
        assertEquals(Arrays.asList("progress:1:1", "progress:1:2", "progress:2:1"), job.subList(0, 3));
        assertTrue(facade.endJob());
        await("end:true", 1);
        List<StandInPrinter.Page> pages = device.getPages();
        assertEquals(2, pages.size());
        // Only the first label asked for 2 copies. Both pages must still print the image's rows
        // unchanged.
        assertEquals(2, pages.get(0).copies);
        for (StandInPrinter.Page got : pages) {
            assertRows("page", page, got);
        }
    }

    /** A label JSON page without a margin entry prints on the P1 family's tasks (P1PrintTask, Printer672), with the default top and bottom margins of 2 mm. */
    @Test
    public void p1LabelJsonWithoutMarginPrints() throws Exception {
        // Protocols 0 and 2 of model 3584 give P1PrintTask and Printer672.
        for (int protocol : new int[]{0, 2}) {
            connect(3584, protocol);
            job.clear();
            labels = Collections.singletonList(label(page));
            props = Collections.singletonList(props(1, ",\"width\":" + W_MM + ",\"height\":" + H_MM));
            toCommit.set(1);
            // One copy in total, so the job can finish after the single page.
            printer.setTotalQuantity(1);
            // the P1 family prints in mode 2 only
            facade.startPrint(3, 1, 2, printCallback);
            await("progress:1:1", 1);
            assertTrue(facade.endJob());
            assertEquals(0, count("error"));
            assertEquals(1, device.getPages().size());
            // Closes the link before the next protocol's connection.
            closeAll();
        }
    }

    /** A P1-family job without a print quantity ends with error 96 (24737 >> 8) and prints nothing, rather than trying its page again and again. */
    @Test
    public void p1JobWithoutQuantityReportsTheError() throws Exception {
        // Model 3584 protocol 0 gives P1PrintTask, and model 2560 protocol 1 gives P1NewPrintTask.
        for (int[] family : new int[][]{{3584, 0}, {2560, 1}}) {
            connect(family[0], family[1]);
            job.clear();
            toCommit.set(1);
            // A total of 0 copies is the missing print quantity.
            printer.setTotalQuantity(0);
            facade.startPrint(3, 1, 2, printCallback);
            await("error:96:3", 1);
            // The error ends the job: state 0, and the device recorded no page.
            assertEquals(0, printer.printState);
            assertEquals(0, device.getPages().size());
            closeAll();
        }
    }

    /** A P1 progress read of bytes with neither a count nor an abnormal code is polled again; the next count (1) ends the page. */
    @Test
    public void p1ProgressWithoutCountIsPolledAgain() throws Exception {
        // Replies in order: a CMD_PAGE_END frame, then a CMD_PROGRESS_PUSH frame with payload 0,
        // 1.
        ScriptedLink link = new ScriptedLink(PrinterConstants.frame(PrinterConstants.CMD_PAGE_END, 1), PrinterConstants.frame(PrinterConstants.CMD_PROGRESS_PUSH, 0, 1));
        // P1PrintTask is a shared instance, so the test sets its page tracker and state itself
        // instead of relying on what earlier tests left.
        P1PrintTask task = P1PrintTask.getInstance();
        task.startJob(printCallback, link.in, link.out);
        // A tracker for one copy without print data, as printing() builds one with data.
        task.pagePrintTask = new ProgressTracker(1, null, 1);
        // State 1, the same state printing() sets before progress is read.
        task.printState.set(1);
        // the printer pushes the progress unasked: each write here lets the next reply in
        link.out.write(0);
        // Reads the first reply; this does not finish the page.
        task.waitProgress(true);
        link.out.write(0);
        // Runs the queued poll by hand. It reads the second reply, whose count finishes the page.
        task.commandQueue.poll().run();
        assertTrue(task.pagePrintTask.isFinished());
    }

    /** The label JSON errors end the job: no width or height 6 (1540 >> 8), bad margins 21 (5376 >> 8), bad EPC 6 (1543 >> 8). */
    @Test
    public void labelJsonErrors() throws Exception {
        // Model 512 protocol 4 gives ProtocolV4PrinterTask, the family that takes an epc entry.
        connect(512, 4);
        String size = ",\"width\":" + W_MM + ",\"height\":" + H_MM;
        // Props without a height, a negative margin, and an EPC containing G, which is not a hex
        // digit.
        String[][] cases = {{props(1, ",\"width\":" + W_MM), "error:6:3"},
                {props(1, size + ",\"margin\":[0,-1,0,0]"), "error:21:3"},
                {props(1, size + ",\"epc\":\"12G4\""), "error:6:3"}};
        for (String[] c : cases) {
            job.clear();
            labels = Collections.singletonList(label(page));
            props = Collections.singletonList(c[0]);
            toCommit.set(1);
            facade.startPrint(3, 1, 1, printCallback);
            await(c[1], 1);
            // The result of endJob is not checked after an error, since the job may already be
            // over.
            facade.endJob();
        }
        // None of the three cases printed anything.
        assertEquals(0, device.getPages().size());
    }

    /** cancelJob mid-job: true and onConcelJob(true), the job is over (state 0) and a later commit prints nothing. */
    @Test
    public void cancelJobMidJob() throws Exception {
        connect(768, 2);
        toCommit.set(1);
        // A total of 3, so the job is still open after the first page.
        printer.setTotalQuantity(3);
        facade.startPrint(3, 1, 1, printCallback);
        await("progress", 1);
        assertTrue(facade.cancelJob());
        // The end event is already the last entry when cancelJob returns, so onConcelJob(true) ran
        // before cancelJob returned.
        assertEquals("end:true", job.get(job.size() - 1));
        assertEquals(0, printer.printState);
        facade.commitData(0, page, W_MM, H_MM, 1, 0, 0, 0, 0, "");
        // Gives a stray print time to happen. The device still has only its first page, and job
        // has no new events.
        Thread.sleep(300);
        idleMain();
        assertEquals(1, device.getPages().size());
        assertEquals(Arrays.asList("progress:1:1", "end:true"), job);
    }

    /** endJob before any job was started in this process (no job pool yet): false. */
    @Test
    public void endJobBeforeAnyStartIsFalse() {
        newFacade();
        // A null static executor is the state of a process that has not started a job yet.
        PrinterFacade.jobExecutor = null;
        assertFalse(facade.endJob());
    }

    /** Prints one page, then the printer runs out of paper and the app commits another; waits for onError(2, 2). */
    BasePrintTask pauseOnNoPaper(int model, int protocol) throws Exception {
        BasePrintTask task = connect(model, protocol);
        toCommit.set(1);
        // A total of 2, so the job waits for the second page instead of finishing.
        printer.setTotalQuantity(2);
        facade.startPrint(3, 1, 1, printCallback);
        await("progress", 1);
        // setError takes the code shifted right by 8, the same number the app sees in onError,
        // here 2.
        device.setError(PrinterConstants.ErrorCodes.NO_PAPER >> 8);
        // This second commit meets the no-paper error and is held back.
        facade.commitData(0, page, W_MM, H_MM, 1, 0, 0, 0, 0, "");
        await("error:2:2", 1);
        assertTrue(job.contains("pause:true"));
        // State 2 marks the job as paused.
        assertEquals(2, printer.printState);
        return task;
    }

    /**
     * A pausing printer error pauses the job with onError(2, 2): a polling-loop task stays paused until endJob; a
     * PrinterTask resumed after the error is cleared prints the page it held back.
     */
    @Test
    public void pausingErrorPausesTheJob() throws Exception {
        // Model 512 protocol 0: the job stays paused and ends only through endJob.
        pauseOnNoPaper(512, 0);
        assertTrue(facade.endJob());
        await("end:true", 1);
        closeAll();
        job.clear();
        // Model 768 protocol 2 gives Printer384Model, a PrinterTask that can be resumed.
        BasePrintTask task = pauseOnNoPaper(768, 2);
        device.setError(0);
        // The device error is cleared before resume, which gets the printer's live streams.
        task.resume(printer.getInputStream(), printer.getOutputStream());
        // The held page prints after resuming, as page 2, copy 1.
        await("progress:2:1", 1);
        assertTrue(job.contains("resume:true"));
        assertTrue(facade.endJob());
        List<StandInPrinter.Page> pages = device.getPages();
        // The last recorded page must be the held page with its original rows.
        assertRows("resent page", page, pages.get(pages.size() - 1));
    }

    /** The printer's progress reply (CMD_PROGRESS): printed pages, batch 0, all buffer spare, no error or pause. */
    static byte[] progressReply(int printed) {
        // printed >> 8 and printed are the count's high and low bytes. 0x03, 0xE8 is 1000 written
        // as two bytes.
        return PrinterConstants.frame(PrinterConstants.CMD_PROGRESS, printed >> 8, printed, 0, 0, 0x03, 0xE8, 0, 0, 0);
    }

    /** A task reading progress from this link, in state 1 with one queued page of these copies. */
    <T extends PrinterTask> T printing(T task, ScriptedLink link, int copies) {
        // The task reads and writes only through this link. The callback is the test's, so its
        // calls land in job.
        task.startJob(printCallback, link.in, link.out);
        task.setTotalQuantityOfPrints(copies);
        // One queued page with print data and the given copies. The progress reply is checked
        // against it.
        task.sendPageData(new ProgressTracker(1, new PrintData(), copies));
        task.printState.set(1);
        return task;
    }

    /** A progress reply two pages on, while the last queued page had one copy, ends at that page. */
    @Test
    public void progressPastTheLastQueuedPageStopsThere() throws Exception {
        // Three PrinterTask families, each with a page of one copy queued.
        PrinterTask[] tasks = {new Printer384Model(), new B21PrintTask(), new Printer672()};
        for (PrinterTask task : tasks) {
            job.clear();
            // The reply says 2 pages printed while only one page of one copy is queued.
            printing(task, new ScriptedLink(progressReply(2)), 1).checkPrintProgress(true);
            idleMain();
            assertEquals(task.getClass().getSimpleName(), "progress:1:1", job.get(0));
            // Exactly one progress call, not one per page the reply claims.
            assertEquals(task.getClass().getSimpleName(), 1, count("progress"));
        }
    }

    /** A progress reply after a pushed frame is read from its own header, polled and while pausing. */
    @Test
    public void progressReplyAfterAPushedFrameIsRead() throws Exception {
        byte[] push = PrinterConstants.frame(PrinterConstants.CMD_PROGRESS_PUSH, 0, 1);
        // Replies: a push frame followed by progress 1, then a pause acknowledgment, then a push
        // frame followed by progress 2.
        ScriptedLink link = new ScriptedLink(ScriptedLink.concat(push, progressReply(1)),
                PrinterConstants.frame(PrinterConstants.CMD_PAUSE_RESUME, 1), ScriptedLink.concat(push, progressReply(2)));
        // Two copies, so progress 1 reports copy 1 and progress 2 reports copy 2 of the same page.
        B32V3PrintTask task = printing(new B32V3PrintTask(), link, 2);
        task.checkPrintProgress(true);
        idleMain();
        // The push frame in front was skipped, and only the progress reply counted.
        assertEquals(Collections.singletonList("progress:1:1"), job);
        task.pause(link.in, link.out);
        idleMain();
        // pause reads its acknowledgment and then the next progress reply, reporting copy 2 after
        // pause:true.
        assertEquals(Arrays.asList("progress:1:1", "pause:true", "progress:1:2"), job);
    }

    /** Progress frames that stay incomplete time the job out, and the app is told (5644). */
    @Test
    public void incompleteProgressTimesOutWithAnError() throws Exception {
        // The first 6 bytes of a progress reply: a frame that never completes.
        byte[] cut = Arrays.copyOf(progressReply(0), 6);
        byte[][] replies = new byte[12][];
        // The first reply acknowledges the print start. Each later one is a cut frame followed by
        // a full reply with 0 pages printed, so progress never advances.
        replies[0] = PrinterConstants.frame(PrinterConstants.CMD_PRINT_START, 1);
        for (int i = 1; i < replies.length; i++) {
            replies[i] = ScriptedLink.concat(cut, progressReply(0));
        }
        ScriptedLink link = new ScriptedLink(replies);
        Printer384Model task = new Printer384Model();
        // polls without progress before the timeout: 3 instead of 200 keeps the run short
        task.maxTimeoutCount = 3;
        task.startJob(printCallback, link.in, link.out);
        task.setTotalQuantityOfPrints(1);
        // A data callback that does nothing, so printPage has one to call.
        task.setDataCallBack(new NeedDataCallBack() {
            public void need() { }
            public void needAppData() { }
            public void onError(ArrayList<ProgressTracker> alreadySendTask) { }
        });
        task.printPage();
        await("error:5644", 1);
        // Stops the task's executor so its polling thread does not outlive the test.
        task.executor.shutdownNow();
    }

    /** A pause before the first page of a job started without a callback pauses it: state 2, so printPage sends nothing. */
    @Test
    public void pauseBeforeFirstPageWithoutCallback() throws Exception {
        // Model 4352 protocol 0 gives PrintJob.
        PrintJob task = (PrintJob) connect(4352, 0);
        // The job is started with a null callback, so nothing is reported.
        task.startJob(null, printer.getInputStream(), printer.getOutputStream());
        task.pause(printer.getInputStream(), printer.getOutputStream());
        // The pause still took effect: state 2.
        assertEquals(2, task.printState.get());
    }

    /** A fatal printer error ends the job with onError(code, 3) and frees the printer for the next job. */
    @Test
    public void fatalErrorEndsJob() throws Exception {
        connect(512, 0);
        toCommit.set(1);
        facade.startPrint(3, 1, 1, printCallback);
        await("progress", 1);
        // Error 4 is fatal here and is reported as onError(4, 3).
        device.setError(4);
        facade.commitData(0, page, W_MM, H_MM, 1, 0, 0, 0, 0, "");
        await("error:4:3", 1);
        // The fatal error freed the printer: state 0.
        assertEquals(0, printer.printState);
        // The error is cleared, and a second job on the same connection must run to a progress
        // call.
        device.setError(0);
        job.clear();
        toCommit.set(1);
        facade.startPrint(3, 1, 1, printCallback);
        await("progress", 1);
        assertTrue(facade.endJob());
    }

    /** Density, print mode and label type reach the printer, and its getter reads them back. */
    @Test
    public void densityPrintModeAndLabelTypeReachThePrinter() throws Exception {
        connect(2049, 2);
        // Density goes through the facade, while print mode and label type go through the
        // printer's own setters, which return 0 on success.
        facade.setDensity(5);
        assertEquals(0, printer.setPrintMode2(2));
        assertEquals(0, printer.setLabelType2(3));
        int[] keys = {PrinterConstants.KEY_DENSITY, PrinterConstants.KEY_PRINT_MODE, PrinterConstants.KEY_LABEL_TYPE};
        int[] values = {5, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            // Each value is stored as the first byte under its key.
            assertEquals(values[i], device.getSetting(keys[i])[0]);
        }
        PrinterInfoGetter getter = printer.printerDriver.getInfoGetter();
        // this family's getter reports print mode 1 without asking
        assertEquals(5, getter.getPrinterDensity(printer.getOutputStream(), printer.getInputStream(), callback));
        // Density and label type read back what was written above.
        assertEquals(3, getter.getLabelType(printer.getOutputStream(), printer.getInputStream(), callback));
    }

    /** One job per family's print task: the stand-in records the page's rows as that task sends them. */
    @Test
    public void everyFamilysTaskPrintsThePage() throws Exception {
        // {model, protocol, task}; model 770 over Bluetooth (-770) gets Printer384
        Object[][] families = {{-770, 2, Printer384.class}, {256, 0, BasePageTaskImpl.class}, {256, 1, PageSizeTaskImpl.class}, {256, 2, Width192PrintTask.class},
                {272, 0, StreamPrintTask.class}, {272, 2, B16PageTrimmer.class},
                {512, 0, LabelPrintTask.class}, {512, 1, ClearCommandJob.class}, {512, 2, PixelMarginProfileB.class},
                {768, 0, SimplePrinterTask.class}, {768, 1, Width384PrintTask.class}, {768, 2, Printer384Model.class},
                {770, 2, B21WiFiPrinter.class}, {775, 2, B21PrintTask.class}, {1792, 0, B16PrintTask.class}, {1792, 1, NewB16PrintTask.class},
                {2049, 0, PixelMarginProfileA.class}, {2049, 1, B32PrintTask.class}, {2049, 2, B32V3PrintTask.class},
                {2304, 0, BitmapPrintTask.class}, {2304, 1, B3SPrintTask.class}, {2304, 2, LabelPrintSettings.class},
                {3584, 0, P1PrintTask.class}, {2560, 1, P1NewPrintTask.class}, {3584, 2, Printer672.class}, {4352, 0, PrintJob.class},
                {4864, 0, MarginTaskImpl.class}, {4864, 3, Width640PrintTask.class}, {512, 4, ProtocolV4PrinterTask.class},
                {512, 5, PrintTaskDefault.class}};
        for (Object[] family : families) {
            String name = family[0] + "/" + family[1];
            int model = (Integer) family[0];
            // A negative model connects over Bluetooth to the positive model. All other entries
            // connect over TCP.
            BasePrintTask task = model < 0 ? connectBluetooth(-model, (Integer) family[1]) : connect(model, (Integer) family[1]);
            // The exact task class must match, not a subclass of it.
            assertEquals(name, family[2], task.getClass());
            job.clear();
            toCommit.set(1);
            printer.setTotalQuantity(1);
            // These three tasks are the P1 family.
            boolean p1 = task instanceof P1PrintTask || task instanceof P1NewPrintTask || task instanceof Printer672;
            // the P1 family prints in mode 2 only
            facade.startPrint(3, 1, p1 ? 2 : 1, printCallback);
            await("progress:1:1", 1);
            assertTrue(name, facade.endJob());
            assertEquals(name, 1, device.getPages().size());
            // By default the whole page is expected. The P1 family narrows the range below.
            int from = 0, to = page.getHeight();
            if (p1) {
                // the P1 family sends no blank rows at either end; two of its tasks blank 2 rows at the top and bottom first
                int edge = task instanceof P1NewPrintTask ? 0 : 2;
                // Skips the edge rows, then any blank rows. For example, with edge 2, row 2
                // already has diagonal dots, so from stays at 2. to moves up past the bottom edge
                // and any blank rows in the same way.
                for (from = edge; black(page, from).isEmpty(); from++) { }
                for (to = page.getHeight() - edge; black(page, to - 1).isEmpty(); to--) { }
            }
            assertRows(name, page, from, to, device.getPages().get(0));
            // Every ribbon report must be within 0.6 mm of the page's width or height.
            for (String event : job) {
                if (event.startsWith("ribbon:")) {
                    double mm = Double.parseDouble(event.substring(7));
                    assertTrue(name + " " + event, Math.abs(mm - W_MM) < 0.6 || Math.abs(mm - H_MM) < 0.6);
                }
            }
            closeAll();
            // Cleared after closeAll so nothing from this family carries into the next one's
            // connection.
            printer = null;
            device = null;
        }
    }
}
