/*
 * Feeds scripted replies through ScriptedLink into DataSend, DataCheck and ResponseFrame and
 * checks how each reply is judged. A status value comes back as is, error and not-supported frames
 * map to negative codes or ErrorCodes, and a frame with a bad check or of another command is
 * refused. Further tests cover a long frame, a cut-off frame after a complete one, RFID and
 * history record parsing with their placeholder states, and the page-end wait that repeats until
 * done.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.ResponseFrame;
import com.melbebex.www.jcprintersdk.ScriptedLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** How replies are judged: status frames, error frames, malformed frames, parsed records, the done-wait. */
@RunWith(RobolectricTestRunner.class)
public class DataCheckTest {

    /**
     * Command codes are the base plus the setting key, so GET and SET address the same density
     * setting.
     */
    private static final int GET = PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_DENSITY;
    private static final int SET = PrinterConstants.CMD_SET_BASE + PrinterConstants.KEY_DENSITY;

    private static int get(byte[] reply) {
        ScriptedLink link = new ScriptedLink(reply);
        // One reply answers the getter's single write; the result is the status value or a
        // negative code.
        return DataSend.printerDensityGetterInstructionSend(link.out, link.in, PrinterConstants.DENSITY_HEAD, 8, null, false);
    }

    private static int set(byte[]... replies) {
        // All replies are joined into one, so every frame arrives in answer to the first write.
        ScriptedLink link = new ScriptedLink(ScriptedLink.concat(replies));
        return DataSend.printerDensitySetterInstructionSend(2, link.out, link.in, null, false);
    }

    @Test
    public void statusErrorAndMalformedReplies() {
        assertEquals(3, get(PrinterConstants.frame(GET, 3)));
        assertEquals(-3, get(PrinterConstants.NOT_SUPPORTED_RESPONSE));
        assertEquals(-2, get(PrinterConstants.FAILED_RESPONSE));
        byte[] badCheck = PrinterConstants.frame(GET, 3).clone();
        // Changes the byte the test treats as the check, leaving command and data intact.
        badCheck[5]++;
        // a frame of the right command with a wrong check byte, and a good frame of another command
        assertEquals(-1, get(ScriptedLink.concat(badCheck, PrinterConstants.frame(SET, 3))));

        // A set reply with data 1 gives 0, and one with data 0 gives -2.
        assertEquals(0, set(PrinterConstants.frame(SET, 1)));
        assertEquals(-2, set(PrinterConstants.frame(SET, 0)));
        assertEquals(PrinterConstants.ErrorCodes.LOW_BATTERY, set(DataGenerator.generateAbnormalResponse(3)));
        // setIgnoredErrors is static, so the finally clears it; while it is set, the low-battery
        // frame is passed over and the following success frame decides the result.
        DataProcess.setIgnoredErrors(new byte[]{3});
        try {
            assertEquals(0, set(DataGenerator.generateAbnormalResponse(3), PrinterConstants.frame(SET, 1)));
        } finally {
            DataProcess.setIgnoredErrors(null);
        }
    }

    @Test
    public void longFramesAndFramesBeforeACutOneAreRead() throws Exception {
        int get = PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_INFO;
        int[] payload = new int[200];
        Arrays.fill(payload, 7);
        ScriptedLink link = new ScriptedLink(PrinterConstants.frame(get, payload));
        // 200 data bytes must come back as one packet, so the length is read in full rather than
        // capped at a short payload.
        NiimbotSppPacket[] packets = DataSend.sendRequest(5, link.out, link.in, PrinterConstants.frame(get, 1));
        assertEquals(1, packets.length);
        assertEquals(200, packets[0].getData().length);

        byte[] progress = PrinterConstants.frame(PrinterConstants.CMD_PROGRESS_PUSH, 0, 1);
        // Only the first 9 bytes of a frame with 10 data bytes, so it cannot be complete.
        byte[] cut = Arrays.copyOf(PrinterConstants.frame(get, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), 9);
        // parse keeps the whole progress frame before the cut one and drops the cut one; data[1]
        // is the 1 from the progress payload (0, 1).
        ResponseFrame[] frames = ResponseFrame.parse(ScriptedLink.concat(progress, cut));
        assertEquals(1, frames.length);
        assertEquals(1, frames[0].data[1]);
    }

    @Test
    public void rfidRecordIsParsedOrGivesItsPlaceholders() {
        int get = PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_INFO;
        // Trace: length 2 then A1 B2 gives the hex id "A1B2", length 2 then '6' '9' gives the bar
        // code "69", and length 1 then 'B' gives the batch serial. Then 0,50 and 0,3 are two-byte
        // values 50 and 3, the last 1 is the consumable type, and a full parse sets
        // RfidDefaultState 0.
        HashMap<String, Object> rfid = DataCheck.checkPrinterRfidParameter(PrinterConstants.frame(get,
                0, 2, 0xA1, 0xB2, 2, '6', '9', 1, 'B', 0, 50, 0, 3, 1));
        assertEquals("A1B2", rfid.get("RfidUuid"));
        assertEquals("69", rfid.get("RfidBarCode"));
        assertEquals("B", rfid.get("RfidBatchSerialNumber"));
        assertEquals(50, rfid.get("RfidAllPaperMetres"));
        assertEquals(3, rfid.get("RfidUsedPaperMetres"));
        assertEquals(1, rfid.get("RfidConsumablesType"));
        assertEquals(0, rfid.get("RfidDefaultState"));
        // A not-supported reply gives state -3; a record cut inside the bar code, or no bytes at
        // all, gives -1.
        assertEquals(-3, DataCheck.checkPrinterRfidParameter(PrinterConstants.NOT_SUPPORTED_RESPONSE).get("RfidDefaultState"));
        assertEquals(-1, DataCheck.checkPrinterRfidParameter(PrinterConstants.frame(get, 0, 2, 0xA1, 0xB2, 2, '6')).get("RfidDefaultState"));
        assertEquals(-1, DataCheck.checkPrinterRfidParameter(new byte[0]).get("RfidDefaultState"));

        int history = PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTING_HISTORY;
        // History trace: count 2, then per record a one-byte id length, the id and two metre
        // bytes; (0, 5) reads as 5 and (1, 0) as 256, and a count of 2 with only one record yields
        // an empty list.
        assertEquals(2, DataCheck.printingHistoryData(PrinterConstants.frame(history, 2, 1, 0xAB, 0, 5, 1, 0xCD, 1, 0), null, false).size());
        assertEquals(256, DataCheck.printingHistoryData(PrinterConstants.frame(history, 2, 1, 0xAB, 0, 5, 1, 0xCD, 1, 0), null, false).get(1).usedMetres);
        assertEquals(0, DataCheck.printingHistoryData(PrinterConstants.frame(history, 2, 1, 0xAB, 0, 5), null, false).size());
    }

    @Test
    public void endOfPageIsAskedAgainUntilDoneAndStopsAtAnError() {
        DataSend.sCancelJob = false; // a cancelled job earlier in this JVM leaves it set
        int end = PrinterConstants.CMD_PAGE_END;
        ScriptedLink link = new ScriptedLink(PrinterConstants.frame(end, 0), PrinterConstants.frame(end, 0), PrinterConstants.frame(end, 1));
        // Replies 0, 0, 1: the end is asked again after each 0, so it takes three writes before
        // the 1 gives 0.
        assertEquals(0, DataCheck.checkEndPage(5, link.out, link.in, null));
        assertEquals(3, link.writes);
        link = new ScriptedLink(PrinterConstants.frame(end, 0), DataGenerator.generateAbnormalResponse(1));
        // An error frame during the wait ends it with that error's code instead of asking again.
        assertEquals(PrinterConstants.ErrorCodes.COVER_OPEN, DataCheck.checkEndPage(5, link.out, link.in, null));
    }
}
