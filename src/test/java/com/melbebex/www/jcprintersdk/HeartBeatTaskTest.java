/*
 * Checks the heartbeat loop in two ways: against a connected device whose heartbeat values the
 * test changes, and against a ScriptedLink whose replies are fixed in advance. Results are judged
 * from the strings in the inherited events list, the fields copied into
 * PrinterConstants.heartStatus, HeartbeatManager's ready flag and the connection's state. The
 * first two tests wait by polling events. The scripted test runs HeartBeatTask on its own thread
 * and joins it.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/** The heartbeat: its replies reach HeartStatus and Callback; bad replies or a lost link end the link. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTaskTest extends StandInFixture {

    /**
     * Polls every 20 ms until the event shows up or ms have passed. The final assertion puts the
     * whole event list in the failure message, so a timeout shows what did arrive.
     */
    private void waitFor(String event, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !events.contains(event) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    @Test
    public void replyChangesReachHeartStatusAndCallbackWhileTheSwitchIsOn() throws Exception {
        assertEquals(0, connectWifi(2049, 3));
        waitFor("paper:0", 3000);
        assertTrue(HeartbeatManager.getInstance().isReady());

        PrintStateManager.getInstance().setBusy(false);
        Thread.sleep(100);
        device.setHeartbeat(1, 2, 1);
        Thread.sleep(1500);
        // While busy is false, the changed values add nothing: events still holds only the four
        // entries it had after connecting.
        assertEquals(4, events.size());
        PrintStateManager.getInstance().setBusy(true);
        waitFor("paper:1", 3000);
        // Once busy is true, the three changes follow those four entries in this order. They match
        // setHeartbeat(1, 2, 1) as cover 1, battery 2 and paper 1, and the same values land in
        // heartStatus.
        assertEquals(Arrays.asList("cover:1", "battery:2", "paper:1"), events.subList(4, 7));
        assertEquals(1, PrinterConstants.heartStatus.coverStatus);
        assertEquals(2, PrinterConstants.heartStatus.powerLevel);
        assertEquals(1, PrinterConstants.heartStatus.paperStatus);
    }

    @Test
    public void lostLinkIsReportedOnce() throws Exception {
        assertEquals(0, connectWifi(2049, 2));
        waitFor("paper:0", 3000);
        device.stop();
        waitFor("disconnect", 6000);
        // Waits on after the first disconnect, so that a second report from a loop still running
        // would be counted.
        Thread.sleep(1200);
        assertEquals(1, Collections.frequency(events, "disconnect"));
        assertFalse(HeartbeatManager.getInstance().isReady());
        assertFalse(printer.connection.isAvailable());
    }

    @Test
    public void threeMalformedRepliesInARowCloseTheLink() throws Exception {
        // The replies are one valid heartbeat frame, a copy with bit 0 of byte 7 flipped, a copy
        // with byte 9 zeroed, and a frame of another command. The first is accepted and the next
        // three are bad replies in a row.
        byte[] good = PrinterConstants.frame(PrinterConstants.CMD_HEARTBEAT, 0, 3, 0);
        byte[] badCheck = good.clone();
        badCheck[7] ^= 1;
        byte[] badTail = good.clone();
        badTail[9] = 0;
        byte[] otherHead = PrinterConstants.frame(PrinterConstants.CMD_STATUS, 1, 1, 1);
        final ScriptedLink link = new ScriptedLink(good, badCheck, badTail, otherHead);
        final boolean[] closed = {false};
        // This connection has no socket. close only records that it ran, and isAvailable turns
        // false afterwards, so the test can see that the task itself closed the link.
        PrinterConnection connection = new PrinterConnection() {
            public boolean connect() { return true; }
            public boolean checkConnection(Context context) { return true; }
            public void close() { closed[0] = true; }
            public boolean isAvailable() { return !closed[0]; }
            public InputStream getInputStream() { return link.in; }
            public OutputStream getOutputStream() { return link.out; }
            public void reset() { }
        };
        // Replaces the shared HeartStatus that earlier tests filled, so the expected events depend
        // only on this link's replies.
        PrinterConstants.heartStatus = new com.melbebex.www.jcprintersdk.bean.HeartStatus();
        HeartbeatManager.getInstance().setEnabled(true);
        HeartBeatTask task = new HeartBeatTask(connection, callback, PrinterConstants.HEARTBEAT_CMD, 2049, 1, 3);
        task.setEnabled(true);
        Thread thread = new Thread(task);
        thread.start();
        // The join has a timeout. The run must end by itself after closing the link, and if it
        // hangs the assertions below fail instead of blocking the test.
        thread.join(6000);
        assertEquals(Arrays.asList("cover:0", "battery:3", "paper:0", "disconnect"), events);
        assertTrue(closed[0]);
        // Four writes for four scripted replies: the task sent no further request after the third
        // bad reply.
        assertEquals(4, link.writes);
        assertFalse(HeartbeatManager.getInstance().isReady());
    }
}
