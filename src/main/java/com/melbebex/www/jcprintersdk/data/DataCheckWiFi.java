/*
 * Runs the WiFi printers' confirm-and-check exchanges over DataSendWiFi and parses the WiFi frame
 * layout, 0x57 0x46, byte, command, length, payload, XOR, 0xAA 0xAA. waitDone repeats a command
 * while it gets -2, and checkResponseData and the end checks build on it. reportError is the one
 * place that raises printer errors to the app; the shared sAllowReportException flag ensures that
 * repeated error frames during a job produce one callback until another thread re-arms the flag.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The WiFi printers' yes/no exchanges (end of page, end of job, 200-row checks) and their reply
 * parsing. A printer error frame is reported once through PrintCallback.onError(code << 8) while
 * sAllowReportException is set; B21WiFiPrinter sets it again after a good page.
 */
public class DataCheckWiFi {

    /**
     * Volatile because the print thread clears it and another thread sets it again; cleared by the
     * first error reported.
     */
    public static volatile boolean sAllowReportException = true;

    /** Type 1 ends the page, type 2 the job; true when the printer confirms within the seconds. */
    public static boolean checkResponseData(int seconds, int type, OutputStream outputStream, InputStream inputStream, PrintCallback callback, boolean cancel) {
        // Type 2 picks the job end; any other type is treated as a page end.
        int command = type == 2 ? PrinterConstants.CMD_PRINT_END : PrinterConstants.CMD_PAGE_END;
        // For a page end with cancel set, waitDone returns after its first attempt instead of
        // repeating.
        return waitDone(command, seconds, type == 1 && cancel, outputStream, inputStream, callback) == 0;
    }

    /** 0 when the printer confirms the page end within the seconds, else DataSendWiFi's codes. */
    public static int checkEndPage(int seconds, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Passes no cancel stop, so it repeats until confirmed or out of time.
        return waitDone(PrinterConstants.CMD_PAGE_END, seconds, false, outputStream, inputStream, callback);
    }

    public static int checkEndJob(int seconds, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return waitDone(PrinterConstants.CMD_PRINT_END, seconds, false, outputStream, inputStream, callback);
    }

    /** Asks whether the numbered 200-row chunk arrived; false when not, or at once when cancelled. */
    public static boolean printCheckData200(OutputStream outputStream, InputStream inputStream, PrintCallback callback, int chunk, boolean cancel) {
        // A cancelled job gives false without sending anything.
        if (cancel) {
            return false;
        }
        // The chunk number goes out as its low 16 bits, high first.
        byte[] reply = DataSendWiFi.request(PrinterConstants.CMD_CHECK_DATA, new byte[]{(byte) (chunk >> 8), (byte) chunk}, outputStream, inputStream);
        // An error frame means not arrived, after being reported at most once.
        if (reportError(reply, callback)) {
            return false;
        }
        byte[] data = parse(reply, PrinterConstants.CMD_CHECK_DATA);
        // Only an answer byte of 1 in the third payload position means the chunk arrived.
        return data != null && data.length >= 3 && data[2] == 1;
    }

    // repeats the command until the printer answers 1 (done), as DataSend.waitDone does
    private static int waitDone(int command, int seconds, boolean stopOnCancel, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Converts the seconds to a deadline: 5 seconds allows about 5000 ms of retries.
        long end = System.currentTimeMillis() + seconds * 1000L;
        int result;
        do {
            result = DataSendWiFi.command(command, new byte[]{1}, outputStream, inputStream, callback);
            // Only a -2 result is repeated; success, any error code or a cancel stop returns at
            // once.
            if (result != -2 || stopOnCancel) {
                return result;
            }
            try {
                // Waits 100 ms between attempts so the printer is not flooded.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as -1.
                return -1;
            }
        } while (System.currentTimeMillis() < end);
        // After the deadline, the last -2 is returned.
        return result;
    }

    /** True when reply holds an error frame; it is reported once while reporting is allowed. */
    static boolean reportError(byte[] reply, PrintCallback callback) {
        byte[] data = parse(reply, PrinterConstants.CMD_ERROR);
        if (data == null || data.length == 0) {
            return false;
        }
        if (sAllowReportException && callback != null) {
            // The flag is cleared before the callback, so a callback that fails still cannot cause
            // a second report.
            sAllowReportException = false;
            // The error byte is read unsigned and shifted: 0x05 gives 1280.
            callback.onError(ByteUtil.byte2int(data[0]) << 8);
        }
        return true;
    }

    /** The payload of the first whole, well-checked WiFi frame with this command; null if none. */
    public static byte[] parse(byte[] data, int command) {
        // i + 7 < length guarantees the head, command and length bytes exist; a whole frame is
        // length + 8 bytes.
        for (int i = 0; data != null && i + 7 < data.length; i++) {
            // The byte at i + 2 is not matched against anything but is covered by the XOR.
            if (data[i] != 0x57 || data[i + 1] != 0x46 || data[i + 3] != (byte) command) {
                continue;
            }
            int length = ByteUtil.byte2int(data[i + 4]);
            int end = i + 5 + length;
            // Requires the check byte and both 0xAA tail bytes inside the data: a 2-byte payload
            // at i = 0 needs at least 10 bytes.
            if (end + 2 >= data.length || data[end + 1] != (byte) 0xAA || data[end + 2] != (byte) 0xAA) {
                continue;
            }
            // The XOR runs from i + 2 up to the check byte; a mismatch moves the scan on, one byte
            // further.
            if (ByteUtil.xor(data, i + 2, end) == data[end]) {
                byte[] payload = new byte[length];
                System.arraycopy(data, i + 5, payload, 0, length);
                return payload;
            }
        }
        return null;
    }
}
