/*
 * Exercises the WiFi framing through DataCheckWiFi, with frames built by InstructionSetWiFi and
 * tagged with its id byte. The page-end exchange must ask again after a not-done reply. The same
 * no-paper error read twice must reach onError once. parse must refuse a frame whose check byte
 * was altered.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.ScriptedLink;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The WiFi frame exchanges: page end is asked until done, a printer error is reported once, a bad check is refused. */
@RunWith(RobolectricTestRunner.class)
public class DataCheckWiFiTest {

    @Test
    public void wifiRepliesAreCheckedAndAnErrorIsReportedOnce() {
        final List<Integer> errors = new ArrayList<>();
        // Only the one-argument onError records anything; the other methods are empty.
        PrintCallback callback = new PrintCallback() {
            public void onBufferFree(int pageIndex, int bufferSize) { }
            public void onError(int errorCode, int printState) { }
            public void onError(int errorCode) { errors.add(errorCode); }
            public void onConcelJob(boolean isSuccess) { }
            public void onPause(boolean isSuccess) { }
            public void onResume(boolean isSuccess) { }
            public void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData) { }
            public void onRibbonUsed(double usedRibbon) { }
        };
        // Replies are built with the id byte from the InstructionSetWiFi singleton, the same one
        // the checker compares against.
        int id = InstructionSetWiFi.getInstance().getIpByte();
        byte[] done = InstructionSetWiFi.frame(id, PrinterConstants.CMD_PAGE_END, new byte[]{1});
        ScriptedLink link = new ScriptedLink(InstructionSetWiFi.frame(id, PrinterConstants.CMD_PAGE_END, new byte[]{0}), done);
        // Not-done (0) then done (1) gives true after exactly two writes.
        assertTrue(DataCheckWiFi.checkResponseData(5, 1, link.out, link.in, callback, false));
        assertEquals(2, link.writes);

        byte[] noPaper = InstructionSetWiFi.frame(id, PrinterConstants.CMD_ERROR, new byte[]{2});
        DataCheckWiFi.sAllowReportException = true;
        link = new ScriptedLink(noPaper, noPaper);
        // Both calls see no-paper and return false, yet errors holds NO_PAPER only once.
        assertFalse(DataCheckWiFi.printCheckData200(link.out, link.in, callback, 1, false));
        assertFalse(DataCheckWiFi.printCheckData200(link.out, link.in, callback, 1, false));
        assertEquals("[" + PrinterConstants.ErrorCodes.NO_PAPER + "]", errors.toString());
        // The flag is static, so it is set back to true to leave later tests in this JVM able to
        // report.
        DataCheckWiFi.sAllowReportException = true;

        byte[] badCheck = done.clone();
        // Flips one bit in the byte the test treats as the check, leaving command and data
        // untouched, so parse must return null.
        badCheck[badCheck.length - 3] ^= 1;
        assertNull(DataCheckWiFi.parse(badCheck, PrinterConstants.CMD_PAGE_END));
    }
}
