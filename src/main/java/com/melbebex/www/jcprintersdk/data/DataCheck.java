/*
 * Static helpers with no shared state that find frames in reply bytes and decode their payloads.
 * parseContainHeadData is the core: it locates a head and keeps only a frame that NiimbotSppPacket
 * reads whole, with a matching command byte. checkValue turns the not-supported and failed markers
 * into -3 and -2, and the other parsers decode payload layouts into text, PrinterInfo, maps or
 * lists. The yes/no exchanges do not parse on their own; they delegate to DataSend.request and
 * DataSend.waitDone.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Checks and parses the printer's replies (frame layout in PrinterConstants), and runs the
 * exchanges whose answer is a yes/no: end of page, end of job and the data checks.
 */
public class DataCheck {

    /**
     * Decodes the barcode, the batch serial and the non-legacy serial number.
     */
    private static final Charset TEXT = Charset.forName("UTF-8");

    /** True when pattern occurs anywhere in data; false for null or empty input. */
    public static boolean isContainData(byte[] data, byte[] pattern) {
        return DataResloveUtil.getByteIndexOf(data, pattern) != -1;
    }

    /** True when data holds head with at least length bytes from its start. */
    public static boolean isContainDataHead(byte[] data, byte[] head, int length) {
        int index = DataResloveUtil.getByteIndexOf(data, head);
        // The head must be followed by the whole block the caller will read: a head at index 3
        // with length 10 needs at least 13 bytes.
        return index != -1 && data.length >= index + length;
    }

    /**
     * The payload of the first whole frame in data that starts with head (0x55 0x55 command);
     * null when there is none.
     */
    public static byte[] parseContainHeadData(byte[] data, byte[] head) {
        if (data == null || head == null) {
            return null;
        }
        // Scanning continues past a head that starts a broken or mismatched frame, so a valid
        // frame later in the data is still found.
        int from = 0;
        while (from < data.length) {
            // The search covers only the unscanned tail, so the index it returns is relative and
            // is shifted back by from on the next line.
            int index = DataResloveUtil.getByteIndexOf(Arrays.copyOfRange(data, from, data.length), head);
            if (index == -1) {
                return null;
            }
            index += from;
            // A fresh packet per candidate, so a failed parse leaves nothing behind in the next
            // attempt.
            NiimbotSppPacket packet = new NiimbotSppPacket();
            // A frame counts only when read ends exactly 7 framing bytes past its payload (for
            // example, a 2-byte payload found at 5 must end at 14) and its command byte equals the
            // one in data at index + 2.
            if (packet.read(data, index) == index + packet.getData().length + 7 && packet.getCommandWord() == data[index + 2]) {
                return packet.getData();
            }
            // Retries one byte after this head, so overlapping candidates are tried too.
            from = index + 1;
        }
        return null;
    }

    /** The model code: the payload's two bytes, high first. */
    public static int checkPrinterType(byte[] data) {
        // Yields -1 for null or fewer than two bytes; for example, {0x01, 0x02} gives 258.
        return data == null || data.length < 2 ? -1 : ByteUtil.readShort(data, 0);
    }

    /**
     * A one-byte value of the info query with this key (its reply head is CMD_GET_BASE + key):
     * -3 not supported, -2 failed, -1 no usable reply.
     */
    public static int checkPrinterInfo(int key, byte[] reply) {
        // The key offsets the base command, so each info query is matched against its own reply
        // command.
        return checkValue(reply, PrinterConstants.head(PrinterConstants.CMD_GET_BASE + key));
    }

    /** The area code (two bytes, high first); -1 without data. */
    public static int checkAreaCode(byte[] data) {
        // Uses the same two-byte, high-first layout and the same -1 rule as the model code.
        return checkPrinterType(data);
    }

    public static int checkVoice(byte[] data) {
        // Returns the first byte as a signed value, or -1 when the data is empty.
        return data.length > 0 ? data[0] : -1;
    }

    public static String checkPrinterHardWareVersion(byte[] data, boolean flag) {
        // Decoded by version from the [major, minor] bytes.
        return version(data);
    }

    public static String checkPrinterSoftWareVersion(byte[] data, boolean flag) {
        // Decoded by version from the [major, minor] bytes.
        return version(data);
    }

    /** The serial number: as hex digits when legacy (older firmware sends it binary), else as text. */
    public static String checkPrinterSn(byte[] data, boolean legacy) {
        if (data.length == 0) {
            // Empty data yields the text "-1", not an empty string.
            return "-1";
        }
        return legacy ? ByteUtil.convertRFIDBytesToString(data) : new String(data, TEXT);
    }

    /** Six bytes as "AA:BB:CC:DD:EE:FF". */
    public static String checkPrinterMacAddress(byte[] data) {
        if (data.length < 6) {
            return "-1";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // %02X on a Byte adds 256 to negative values, so 0xAB prints as "AB" rather than with
            // a sign; bytes past the sixth are ignored.
            text.append(i == 0 ? "" : ":").append(String.format("%02X", data[i]));
        }
        return text.toString();
    }

    /** [sw major, minor, hw major, minor, rfid, rfid write]; isSupportGetPrinterInfo -1 when unparsable. */
    public static PrinterInfo checkPrinterInformation(byte[] reply, boolean flag) {
        PrinterInfo info = new PrinterInfo();
        byte[] data = parseContainHeadData(reply, PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTER_INFO));
        // A payload shorter than six bytes counts as unparsable, so a partial reply never fills
        // some fields and leaves others at their defaults.
        if (data == null || data.length < 6) {
            return info;
        }
        // 0 marks the reply as understood.
        info.setIsSupportGetPrinterInfo(0);
        info.setPrinterSoftwareVersion(version(Arrays.copyOfRange(data, 0, 2)));
        info.setPrinterHardwareVersion(version(Arrays.copyOfRange(data, 2, 4)));
        // Only a byte of exactly 1 counts as true for either flag.
        info.supportRfid = data[4] == 1;
        info.printerSupportrWriteRfid = data[5] == 1;
        return info;
    }

    /**
     * The seven RFID keys from [state, uuid n, uuid, code n, code, serial n, serial, all metres hi,
     * lo, used hi, lo, type]: -3 values when not supported, -1 when there is no usable reply.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] reply) {
        // Checked before parsing, so a not-supported reply gets the not-supported defaults instead
        // of the no-reply ones.
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return RfidDataUtil.getDefaultRfidParam(false);
        }
        // data may be null here; the catch turns the resulting exception, like any other parse
        // failure, into the no-reply defaults.
        byte[] data = parseContainHeadData(reply, PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_INFO));
        try {
            // Skips the state byte. Each length-prefixed field then moves at past its count byte
            // and its bytes: a 4-byte uuid counted at index 1 occupies 2..5, and at becomes 6.
            int at = 1;
            // copyOfRange pads with zeros past the array's end instead of failing, so a truncated
            // field fails only later, when a count byte or the metre bytes lie beyond the array.
            byte[] uuid = Arrays.copyOfRange(data, at + 1, at + 1 + data[at]);
            at += 1 + uuid.length;
            byte[] code = Arrays.copyOfRange(data, at + 1, at + 1 + data[at]);
            at += 1 + code.length;
            byte[] serial = Arrays.copyOfRange(data, at + 1, at + 1 + data[at]);
            at += 1 + serial.length;
            HashMap<String, Object> map = new HashMap<>(7);
            map.put("RfidUuid", ByteUtil.convertRFIDBytesToString(uuid));
            map.put("RfidBarCode", new String(code, TEXT));
            map.put("RfidBatchSerialNumber", new String(serial, TEXT));
            // Total metres come at at, used metres at at + 2, and the type at at + 4.
            map.put("RfidAllPaperMetres", ByteUtil.readShort(data, at));
            map.put("RfidUsedPaperMetres", ByteUtil.readShort(data, at + 2));
            map.put("RfidConsumablesType", (int) data[at + 4]);
            // The state is payload byte 0, read after all the fields are known to parse.
            map.put("RfidDefaultState", (int) data[0]);
            return map;
        } catch (RuntimeException e) {
            return RfidDataUtil.getDefaultRfidParam(true);
        }
    }

    /** RFID read counts from [total hi, lo, success hi, lo]; -3 not supported, -1 no usable reply. */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] reply) {
        HashMap<String, Object> map = new HashMap<>(3);
        byte[] data = parseContainHeadData(reply, PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_SUCCESS_TIMES));
        // Four bytes are needed for the two 16-bit counters.
        boolean parsed = data != null && data.length >= 4;
        // One marker check picks the failure value for all three keys: -3 for not supported, -1
        // otherwise.
        int fail = isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE) ? -3 : -1;
        map.put("RfidDefaultState", parsed ? 0 : fail);
        map.put("RfidReadTotalNumber", parsed ? ByteUtil.readShort(data, 0) : fail);
        map.put("RfidReadSuccessNumber", parsed ? ByteUtil.readShort(data, 2) : fail);
        return map;
    }

    /** History records from [count, then count x (uuid n, uuid, metres hi, lo)]; empty when unparsable. */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] reply, Callback callback, boolean flag) {
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        byte[] data = parseContainHeadData(reply, PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTING_HISTORY));
        try {
            int at = 1;
            // The count is read unsigned, so up to 255 records; null data skips the loop and gives
            // an empty list.
            for (int i = 0; data != null && i < ByteUtil.byte2int(data[0]); i++) {
                PrintingHistoryData record = new PrintingHistoryData();
                // Each record takes 1 + n + 2 bytes: two records with 4-byte uuids occupy 1..7 and
                // 8..14.
                byte[] uuid = Arrays.copyOfRange(data, at + 1, at + 1 + data[at]);
                at += 1 + uuid.length;
                record.rfidUuid = ByteUtil.convertRFIDBytesToString(uuid);
                record.usedMetres = ByteUtil.readShort(data, at);
                at += 2;
                list.add(record);
            }
        } catch (RuntimeException e) {
            // Partial results are dropped, so the caller gets either all records or none.
            list.clear();
        }
        return list;
    }

    /** End of job: 0 when the printer confirms within the given seconds; see DataSend.waitDone. */
    public static int checkEndJob(int seconds, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // stopOnCancel is false, so a job being cancelled does not cut short the wait for the
        // end-of-job answer.
        return DataSend.waitDone(PrinterConstants.CMD_PRINT_END, seconds, false, outputStream, inputStream);
    }

    /** End of page: 0 when the printer confirms within the given seconds. */
    public static int checkEndPage(int seconds, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // stopOnCancel is true, so DataSend.sCancelJob ends this wait after the current attempt.
        return DataSend.waitDone(PrinterConstants.CMD_PAGE_END, seconds, true, outputStream, inputStream);
    }

    /** Asks whether the numbered 200-row chunk arrived; false when not, or at once when stop is set. */
    public static boolean printCheckData200(OutputStream outputStream, InputStream inputStream, int chunk, boolean stop) {
        // Only an answer byte of 1 counts as arrived; no answer, or any other byte, gives false.
        return !stop && checkData(PrinterConstants.CMD_CHECK_DATA, chunk, outputStream, inputStream) == 1;
    }

    /** Asks whether the rows up to this count arrived: 1 yes, 3 resend the chunk, -1 no answer. */
    public static int printCheckDataDataResend(OutputStream outputStream, InputStream inputStream, int rows, boolean stop) {
        // A stop request gives -1 without sending anything.
        return stop ? -1 : checkData(PrinterConstants.CMD_CHECK_RESEND, rows, outputStream, inputStream);
    }

    private static int checkData(int command, int number, OutputStream outputStream, InputStream inputStream) {
        // The number goes out as its low 16 bits, high first: 300 becomes {0x01, 0x2C}; a null
        // reply (link failure) falls through to -1.
        byte[] reply = DataSend.request(outputStream, inputStream, command, new byte[]{(byte) (number >> 8), (byte) number}, command, false);
        byte[] data = parseContainHeadData(reply, PrinterConstants.head(command));
        // The answer is the third payload byte; a payload shorter than three bytes, or none, gives
        // -1.
        return data != null && data.length >= 3 ? data[2] : -1;
    }

    /** A one-byte signed value after head: -3 not supported, -2 failed, -1 no usable reply. */
    static int checkValue(byte[] reply, byte[] head) {
        // Not-supported is checked first, so a reply holding both markers gives -3.
        if (isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return -3;
        }
        if (isContainData(reply, PrinterConstants.FAILED_RESPONSE)) {
            return -2;
        }
        byte[] data = parseContainHeadData(reply, head);
        // The value is the signed first payload byte.
        return data == null || data.length == 0 ? -1 : data[0];
    }

    // [major, minor] as "major.minor", minor in two digits ("1.19", "3.05")
    private static String version(byte[] data) {
        // Anything shorter than two bytes yields the text "-1".
        if (data == null || data.length < 2) {
            return "-1";
        }
        // Both bytes are read unsigned: {3, 5} gives "3.05"; a minor above 99 prints in full, so
        // {1, 120} gives "1.120".
        return ByteUtil.byte2int(data[0]) + "." + String.format("%02d", ByteUtil.byte2int(data[1]));
    }
}
