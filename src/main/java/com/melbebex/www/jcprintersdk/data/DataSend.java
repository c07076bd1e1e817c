/*
 * Runs every request/reply exchange on the printer link. Each command builds a NiimbotSppPacket
 * and goes through request and exchange, which hold sendDataLock, clear stale input, write, and
 * let readReply collect bytes until the wanted frame, a status frame or an error frame appears.
 * The int results come from result and errorCode, which use DataCheck's parsers and DataProcess's
 * ignored errors; the byte[] queries hand raw replies to DataCheck. waitDone repeats a command
 * until the printer answers 1, and only the end-of-page wait watches sCancelJob.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Sends the SDK's requests and waits for their replies (retry = resend once when nothing came).
 * byte[] results: what arrived (empty on none); int results: 0 ok, printer error byte << 8,
 * -3 not supported, -2 refused or failed, -1 no usable reply.
 */
public class DataSend {

    /** Held by every exchange on the link, and by callers that must not interleave with one. */
    public static final Object sendDataLock = new Object();
    /** Set while a job is being cancelled; the end-of-page wait stops early. */
    public static volatile boolean sCancelJob = false;

    /**
     * The wait for each attempt's reply; it also bounds waitResponse and readFrame.
     */
    private static final int REPLY_TIMEOUT_MS = 2000;
    /**
     * The poll interval while no input is available.
     */
    private static final int POLL_MS = 10;
    private static final Charset TEXT = Charset.forName("UTF-8");

    // ---- print job ----

    public static int printStartInstructionSend(OutputStream outputStream, InputStream inputStream) {
        // The plain start carries a single byte of 1.
        return command(PrinterConstants.CMD_PRINT_START, new byte[]{1}, outputStream, inputStream);
    }

    /** Print start with the job's total copies. */
    public static int printStartInstructionSendV3(OutputStream outputStream, InputStream inputStream, int total) {
        // Total copies go out as their low 16 bits, high first: 300 becomes 0x01 0x2C.
        return command(PrinterConstants.CMD_PRINT_START, new byte[]{(byte) (total >> 8), (byte) total}, outputStream, inputStream);
    }

    public static int printStartInstructionSendV4(OutputStream outputStream, InputStream inputStream, int total, int colorMode) {
        // Adds the color mode as one byte after the total.
        return command(PrinterConstants.CMD_PRINT_START, new byte[]{(byte) (total >> 8), (byte) total, (byte) colorMode}, outputStream, inputStream);
    }

    public static int printStartInstructionSendV5(OutputStream outputStream, InputStream inputStream, int total, int colorMode, int startMode) {
        // Adds the start mode as a fourth byte.
        return command(PrinterConstants.CMD_PRINT_START, new byte[]{(byte) (total >> 8), (byte) total, (byte) colorMode, (byte) startMode}, outputStream, inputStream);
    }

    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return command(PrinterConstants.CMD_PAGE_START, new byte[]{1}, outputStream, inputStream);
    }

    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, int mode, PrintCallback callback) {
        // The mode goes out as one byte in place of the fixed 1.
        return command(PrinterConstants.CMD_PAGE_START, new byte[]{(byte) mode}, outputStream, inputStream);
    }

    public static int printPageHeightInstructionSend(int rows, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The rows go out as their low 16 bits, high first.
        return command(PrinterConstants.CMD_PAGE_HEIGHT, new byte[]{(byte) (rows >> 8), (byte) rows}, outputStream, inputStream);
    }

    public static int sendPageSize(int rows, int columns, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Defaults to 1 copy, a top margin of 0 and no cut.
        return sendPageSize(rows, columns, 1, 0, false, outputStream, inputStream, callback);
    }

    public static int sendPageSize(int rows, int columns, int copies, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return sendPageSize(rows, columns, copies, 0, false, outputStream, inputStream, callback);
    }

    /** Page size: [rows hi, lo, columns hi, lo, copies hi, lo, top margin, flags (1 = cut)]. */
    public static int sendPageSize(int rows, int columns, int copies, int topMargin, boolean cut, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return command(PrinterConstants.CMD_PAGE_SIZE, pageSize(rows, columns, copies, topMargin, cut ? 1 : 0), outputStream, inputStream);
    }

    /** As above, the flags adding 2 for a whole page, then print mode and size mode. */
    public static int sendPageSize(SendPageSizeBean bean, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // slicer fills the margin byte; the flags combine the booleans, so cut plus whole page
        // gives 3.
        byte[] size = pageSize(bean.height, bean.width, bean.number, bean.slicer, (bean.cutEnabled ? 1 : 0) | (bean.fullPageMode ? 2 : 0));
        // copyOf adds two zero bytes, which the next lines fill with the two modes.
        byte[] payload = Arrays.copyOf(size, size.length + 2);
        payload[size.length] = (byte) bean.printMode;
        payload[size.length + 1] = (byte) bean.sizeMode;
        return command(PrinterConstants.CMD_PAGE_SIZE, payload, outputStream, inputStream);
    }

    public static int printTimesInstructionSend(int copies, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The copies go out as their low 16 bits, high first.
        return command(PrinterConstants.CMD_PRINT_TIMES, new byte[]{(byte) (copies >> 8), (byte) copies}, outputStream, inputStream);
    }

    public static int printMarginTopInstructionSend(int rows, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Only the low 8 bits of rows are sent.
        return command(PrinterConstants.CMD_MARGIN_TOP, new byte[]{(byte) rows}, outputStream, inputStream);
    }

    public static int printPageNumberInstructionSend(int current, int total, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The current and total pages go out as two bytes each, high first.
        return command(PrinterConstants.CMD_PAGE_NUMBER, new byte[]{(byte) (current >> 8), (byte) current, (byte) (total >> 8), (byte) total}, outputStream, inputStream);
    }

    public static int sendPauseOrResume(boolean pause, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // 1 asks to pause, 0 to resume.
        return command(PrinterConstants.CMD_PAUSE_RESUME, new byte[]{(byte) (pause ? 1 : 0)}, outputStream, inputStream);
    }

    public static int sendWriteRFID(byte[] rfid, OutputStream outputStream, InputStream inputStream, PrintCallback callback) throws IOException {
        byte[] reply = request(outputStream, inputStream, PrinterConstants.CMD_WRITE_RFID, rfid, PrinterConstants.CMD_WRITE_RFID, false);
        // A failed link throws here, whereas the other commands report it as -1.
        if (reply == null) {
            throw new IOException("no link");
        }
        return result(reply, PrinterConstants.CMD_WRITE_RFID);
    }

    public static int allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return command(PrinterConstants.CMD_ALLOW_PRINT_CLEAR, new byte[]{1}, outputStream, inputStream);
    }

    public static int cancelPrintInstructionSend(OutputStream outputStream, InputStream inputStream) {
        return command(PrinterConstants.CMD_CANCEL, new byte[]{1}, outputStream, inputStream);
    }

    /** Sends cancel; an error frame 1 to 8 in the reply throws its code shifted left by 8. */
    public static void cancelPrintInstructionSendAndExceptionProcessing(OutputStream outputStream, InputStream inputStream) {
        // The reply may be null or empty; neither matches any error frame, so no exception is
        // thrown.
        byte[] reply = request(outputStream, inputStream, PrinterConstants.CMD_CANCEL, new byte[]{1}, PrinterConstants.CMD_CANCEL, false);
        // Each code is matched as an exact DataGenerator error frame, so DataProcess's ignored
        // bytes do not apply here: code 3 throws 768.
        for (int code = 1; code <= 8; code++) {
            if (DataCheck.isContainData(reply, DataGenerator.generateAbnormalResponse(code))) {
                throw new JCPrinter.PrinterException(code << 8);
            }
        }
    }

    /** Sends cancel and returns every frame received up to its reply, progress frames included. */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        // clear is false, so frames already waiting in the input, such as progress frames, stay in
        // the returned bytes.
        return exchange(outputStream, inputStream, PrinterConstants.CANCEL_CMD, PrinterConstants.head(PrinterConstants.CMD_CANCEL), false, false);
    }

    /** Sends print end and returns every frame received up to its reply, progress frames included. */
    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        // Works like the cancel above, but waits for the print-end reply.
        return exchange(outputStream, inputStream, PrinterConstants.END_ACK_REQUEST, PrinterConstants.head(PrinterConstants.CMD_PRINT_END), false, false);
    }

    /** Progress query; null when the link failed, empty when nothing came. */
    public static byte[] printWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        // The request and reply commands differ: the query is answered with a CMD_PROGRESS frame.
        return request(outputStream, inputStream, PrinterConstants.CMD_PROGRESS_QUERY, new byte[]{1}, PrinterConstants.CMD_PROGRESS, false);
    }

    /** Progress query for a compressed batch, answered by a batch progress frame. */
    public static byte[] printCompressWaitPageNumber(OutputStream outputStream, InputStream inputStream, int batch) {
        // The batch number goes out as its low 16 bits, high first.
        return request(outputStream, inputStream, PrinterConstants.CMD_PROGRESS_QUERY, new byte[]{(byte) (batch >> 8), (byte) batch}, PrinterConstants.CMD_BATCH_PROGRESS, false);
    }

    /**
     * An LZO batch frame: 0x55 0x55, CMD_COMPRESS_DATA, length hi, lo (batch and data), batch hi,
     * lo, data, XOR of command to data, 0xAA 0xAA.
     */
    public static byte[] getCompressCommand(byte[] compress, int batch) {
        // length counts the 2 batch bytes and the data; 8 framing bytes complete the frame, so 100
        // data bytes give length 102 and a 110-byte frame.
        int length = compress.length + 2;
        byte[] frame = new byte[compress.length + 10];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) PrinterConstants.CMD_COMPRESS_DATA;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        frame[5] = (byte) (batch >> 8);
        frame[6] = (byte) batch;
        System.arraycopy(compress, 0, frame, 7, compress.length);
        // The XOR covers the command byte up to, but not including, the check byte.
        frame[frame.length - 3] = ByteUtil.xor(frame, 2, frame.length - 3);
        frame[frame.length - 2] = (byte) 0xAA;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    /** Waits until the printer has sent something; false after the reply timeout. */
    public static boolean waitResponse(InputStream inputStream) {
        try {
            // At most 200 polls of 10 ms each.
            for (int waited = 0; waited < REPLY_TIMEOUT_MS; waited += POLL_MS) {
                if (inputStream.available() > 0) {
                    return true;
                }
                Thread.sleep(POLL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // A read failure or an interrupt is logged and gives false.
            PrintLog.info("DataSend", "waitResponse", e.getMessage());
        }
        return false;
    }

    /**
     * Writes request and waits up to waits x 100 ms for a frame with the request's command, or an
     * error frame; returns every whole frame that came, in order. Pushed progress frames are kept.
     */
    public static NiimbotSppPacket[] sendRequest(int waits, OutputStream outputStream, InputStream inputStream, byte[] request) throws IOException {
        // Holds the lock for the write and the read, so no other exchange can take this reply.
        synchronized (sendDataLock) {
            outputStream.write(request);
            outputStream.flush();
            // Matches on the request's first three bytes (head and command) and waits waits × 100
            // ms: 30 gives 3 s. Input is not cleared first, so bytes already waiting are included.
            byte[] reply = readReply(inputStream, Arrays.copyOf(request, 3), waits * 100L);
            return NiimbotSppPacket.readFromInputStream(new ByteArrayInputStream(reply));
        }
    }

    public static void writeData(OutputStream outputStream, byte[] data) throws IOException {
        outputStream.write(data);
        outputStream.flush();
    }

    /** Fills data from the input; data is sized to what is already available. */
    public static void readData(InputStream inputStream, byte[] data) throws IOException {
        int read = 0;
        while (read < data.length) {
            // This read blocks until bytes come, which is why data should match what is already
            // available.
            int count = inputStream.read(data, read, data.length - read);
            // End of stream stops the loop and leaves the rest of data as it was.
            if (count < 0) {
                break;
            }
            read += count;
        }
    }

    /**
     * Reads a frame into data from its start as its pieces come, waiting up to the reply timeout
     * for the rest; bytes that did not come are zero, so nothing of an earlier frame stays.
     */
    public static void readFrame(InputStream inputStream, byte[] data) throws IOException {
        int read = 0;
        // Stops when data is full or the reply timeout has passed, whichever comes first.
        for (long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS; read < data.length && System.currentTimeMillis() < end; ) {
            if (inputStream.available() > 0) {
                // max(0) keeps an end-of-stream -1 from moving read backwards.
                read += Math.max(0, inputStream.read(data, read, data.length - read));
            } else {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Zeroes the part that did not arrive, so a reused buffer holds no bytes of an earlier
        // frame.
        Arrays.fill(data, read, data.length, (byte) 0);
    }

    /** Drops whatever the input holds, reading it into buffer. */
    public static void clearStream(InputStream inputStream, byte[] buffer) {
        // An empty buffer is replaced, because reading into it would never drain the input.
        byte[] sink = buffer.length > 0 ? buffer : new byte[64];
        try {
            while (inputStream.available() > 0) {
                inputStream.read(sink);
            }
        } catch (IOException e) {
            PrintLog.info("DataSend", "clearStream", e.getMessage());
        }
    }

    // ---- queries answered with bytes ----

    public static byte[] getConnectProtocol(OutputStream outputStream, InputStream inputStream) {
        // The command is CMD_GET_BASE + key; query sends it with payload 1 and expects the same
        // command back.
        return query(PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PROTOCOL_LEVEL), false, outputStream, inputStream);
    }

    public static byte[] printerTypeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        // The head's command byte is used both to send the query and to match its reply.
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] getPrinterStatusData(OutputStream outputStream, InputStream inputStream) {
        return query(PrinterConstants.head(PrinterConstants.CMD_PRINTER_STATUS), false, outputStream, inputStream);
    }

    public static byte[] getPrinterConfigData(OutputStream outputStream, InputStream inputStream) {
        return query(PrinterConstants.PRINTER_CONFIG_CMD, false, outputStream, inputStream);
    }

    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerAreaGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerElectricityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerLanguageGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return query(head, retry, outputStream, inputStream);
    }

    public static byte[] getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return query(PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTER_INFO), retry, outputStream, inputStream);
    }

    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return query(PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_INFO), retry, outputStream, inputStream);
    }

    public static byte[] getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return query(PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_RFID_SUCCESS_TIMES), retry, outputStream, inputStream);
    }

    public static byte[] printerPrintingHistorySend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return query(PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTING_HISTORY), retry, outputStream, inputStream);
    }

    public static byte[] getDeviceVoiceSend(OutputStream outputStream, InputStream inputStream) {
        return query(PrinterConstants.deviceVoiceCommand, false, outputStream, inputStream);
    }

    public static byte[] getBluetoothVoiceSend(OutputStream outputStream, InputStream inputStream) {
        return query(PrinterConstants.bluetoothVoiceCommand, false, outputStream, inputStream);
    }

    public static byte[] getConfigurationWifi(OutputStream outputStream, InputStream inputStream) {
        return query(PrinterConstants.WIFI_CONFIG_TAG, false, outputStream, inputStream);
    }

    /** The volume reply in a 20-byte buffer, all zero when nothing came. */
    public static byte[] getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        // copyOf pads with zeros or truncates to exactly 20 bytes.
        return Arrays.copyOf(query(PrinterConstants.VOLUME_LEVEL, retry, outputStream, inputStream), 20);
    }

    /** The paper gap: state 0 and the gap in pixels when the printer answered, state -1 if not. */
    public static PaperInfo getPrinterChinkHeight(OutputStream outputStream, InputStream inputStream) {
        PaperInfo paperInfo = new PaperInfo();
        byte[] head = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PAPER_GAP);
        // query returns an empty array rather than null, so the parser sees no frame and the state
        // becomes -1.
        byte[] data = DataCheck.parseContainHeadData(query(head, false, outputStream, inputStream), head);
        // Three bytes are needed: a state byte and a two-byte gap.
        if (data == null || data.length < 3) {
            paperInfo.state = -1;
            return paperInfo;
        }
        // The state is the signed first byte; the gap is the next two bytes.
        paperInfo.state = data[0];
        paperInfo.gapHeightPixel = ByteUtil.readShort(data, 1);
        return paperInfo;
    }

    /** The anti-counterfeit key as hex text; "-3" not supported, "-2" failed, "-1" no reply. */
    public static String printerGetAntiFake(OutputStream outputStream, InputStream inputStream) {
        byte[] head = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_ANTI);
        byte[] reply = query(head, false, outputStream, inputStream);
        // Only the not-supported and failed markers are taken from checkValue; its other results
        // are ignored here.
        int status = DataCheck.checkValue(reply, head);
        if (status == -3 || status == -2) {
            return String.valueOf(status);
        }
        byte[] data = DataCheck.parseContainHeadData(reply, head);
        // A payload of any length is returned as hex text; no frame gives "-1".
        return data == null ? "-1" : ByteUtil.convertRFIDBytesToString(data);
    }

    // ---- queries answered with one value ----

    public static int printerDensityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        // Returns the value byte, or checkValue's -3, -2 or -1.
        return DataCheck.checkValue(query(head, retry, outputStream, inputStream), head);
    }

    public static int printerLabelGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return DataCheck.checkValue(query(head, retry, outputStream, inputStream), head);
    }

    public static int printerSpeedGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] head, int length, Callback callback, boolean retry) {
        return DataCheck.checkValue(query(head, retry, outputStream, inputStream), head);
    }

    /** 0 when the printer answers the connect check, -1 when not. */
    public static int printerConnectInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        byte[] head = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_CONNECT);
        // Any whole reply frame counts as connected; its content is not examined.
        return DataCheck.parseContainHeadData(query(head, retry, outputStream, inputStream), head) != null ? 0 : -1;
    }

    /** 0 idle, -2 busy (or refused), -1 no usable reply. */
    public static int queryPrinterIsBusyInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        byte[] head = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_BUSY);
        int busy = DataCheck.checkValue(query(head, retry, outputStream, inputStream), head);
        // -1 stays -1 and 0 means idle; any other value, including -3 and -2, becomes -2.
        return busy == -1 ? -1 : busy == 0 ? 0 : -2;
    }

    // ---- settings ----

    public static int printerDensitySetterInstructionSend(int density, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        // set sends CMD_SET_BASE + key and maps the answer byte through result, where 1 is
        // success.
        return set(PrinterConstants.KEY_DENSITY, new byte[]{(byte) density}, retry, outputStream, inputStream);
    }

    public static int printerSpeedSetterInstructionSend(int speed, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_SPEED, new byte[]{(byte) speed}, retry, outputStream, inputStream);
    }

    public static int printerLabelSetterInstructionSend(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_LABEL_TYPE, new byte[]{(byte) labelType}, retry, outputStream, inputStream);
    }

    public static int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return set(PrinterConstants.KEY_PRINT_MODE, new byte[]{(byte) mode}, false, outputStream, inputStream);
    }

    public static int printerLanguageSetterInstructionSend(int language, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_LANGUAGE, new byte[]{(byte) language}, retry, outputStream, inputStream);
    }

    public static int printerAutoShutDownTimeSetterInstructionSend(int time, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_AUTO_SHUTDOWN, new byte[]{(byte) time}, retry, outputStream, inputStream);
    }

    public static int setDeviceVoiceSend(int value, OutputStream outputStream, InputStream inputStream) {
        return set(PrinterConstants.KEY_DEVICE_VOICE, new byte[]{(byte) value}, false, outputStream, inputStream);
    }

    public static int setBluetoothVoiceSend(int value, OutputStream outputStream, InputStream inputStream) {
        return set(PrinterConstants.KEY_BLUETOOTH_VOICE, new byte[]{(byte) value}, false, outputStream, inputStream);
    }

    public static int printerAntiSetterSend(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return set(PrinterConstants.KEY_ANTI, new byte[]{(byte) level}, false, outputStream, inputStream);
    }

    public static int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_LABEL_MATERIAL, new byte[]{(byte) material}, retry, outputStream, inputStream);
    }

    public static int printerLabelPositioningCalibrationSetterInstructionSend(int value, OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_POSITIONING_CALIBRATION, new byte[]{(byte) value}, retry, outputStream, inputStream);
    }

    public static int setKeyFunction(int[] keyFunction, OutputStream outputStream, InputStream inputStream) {
        // Each int is truncated to its low 8 bits.
        return set(PrinterConstants.KEY_KEY_FUNCTION, toBytes(keyFunction), false, outputStream, inputStream);
    }

    public static int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream) {
        // Each time field is sent as one byte, in the array's order.
        return set(PrinterConstants.KEY_PRINTER_TIME, toBytes(time), false, outputStream, inputStream);
    }

    public static int printerResetSetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean retry) {
        return set(PrinterConstants.KEY_RESET, new byte[]{1}, retry, outputStream, inputStream);
    }

    /** Gives the printer a WiFi network: [ssid n, ssid, password n, password]; true when accepted. */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(OutputStream outputStream, InputStream inputStream, String ssid, String password) {
        // Both strings are sent as UTF-8; null for either throws.
        byte[] name = ssid.getBytes(TEXT);
        byte[] key = password.getBytes(TEXT);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so the count byte wraps for a name of 256 bytes or
        // more.
        payload.write(name.length);
        payload.write(name, 0, name.length);
        payload.write(key.length);
        payload.write(key, 0, key.length);
        // Only result 0, an accepted answer, gives true.
        return set(PrinterConstants.KEY_WIFI_CONFIG, payload.toByteArray(), false, outputStream, inputStream) == 0;
    }

    // ---- firmware ----

    /** Sends the upgrade start request; the reply in a 13-byte buffer (callers read the next frames into it). */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] instruction, OutputStream outputStream, InputStream inputStream) {
        // The reply is padded with zeros or cut to exactly 13 bytes, the size of a progress frame.
        return Arrays.copyOf(updateDeviceSoftwareVersionInstructionSendNew(instruction, outputStream, inputStream), 13);
    }

    /** Sends the upgrade start request; the reply as it came. */
    public static byte[] updateDeviceSoftwareVersionInstructionSendNew(byte[] instruction, OutputStream outputStream, InputStream inputStream) {
        // The reply is matched on the instruction's first three bytes; stale input is cleared
        // first, and there is no retry.
        byte[] reply = exchange(outputStream, inputStream, instruction, Arrays.copyOf(instruction, 3), true, false);
        // A link failure gives an empty array instead of null.
        return reply == null ? new byte[0] : reply;
    }

    // ---- exchange ----

    static int command(int command, byte[] payload, OutputStream outputStream, InputStream inputStream) {
        // The reply is expected to carry the same command as the request.
        return result(request(outputStream, inputStream, command, payload, command, false), command);
    }

    static int set(int key, byte[] value, boolean retry, OutputStream outputStream, InputStream inputStream) {
        int command = PrinterConstants.CMD_SET_BASE + key;
        // The settings retry when the caller asks, unlike command.
        return result(request(outputStream, inputStream, command, value, command, retry), command);
    }

    static byte[] query(byte[] head, boolean retry, OutputStream outputStream, InputStream inputStream) {
        // head[2] is the command byte; the query payload is always the single byte 1.
        byte[] reply = request(outputStream, inputStream, head[2], new byte[]{1}, head[2], retry);
        // A link failure becomes an empty array, so the parsers see no frame instead of null.
        return reply == null ? new byte[0] : reply;
    }

    /** The request frame of command and payload, and its reply; null when the link failed. */
    static byte[] request(OutputStream outputStream, InputStream inputStream, int command, byte[] payload, int replyCommand, boolean retry) {
        // Builds the request frame and matches its reply on the reply command's head, with stale
        // input cleared first.
        return exchange(outputStream, inputStream, new NiimbotSppPacket((byte) command, payload).toBytes(), PrinterConstants.head(replyCommand), true, retry);
    }

    static byte[] exchange(OutputStream outputStream, InputStream inputStream, byte[] request, byte[] head, boolean clear, boolean retry) {
        // The lock covers the clear, the write and the read together, so replies to concurrent
        // requests cannot mix.
        synchronized (sendDataLock) {
            try {
                // At most two attempts: the second happens only when retry is set and the first
                // got nothing.
                for (int attempt = 0; ; attempt++) {
                    if (clear) {
                        // Drops bytes left from earlier traffic, so an old reply is not taken for
                        // this one.
                        clearStream(inputStream, new byte[64]);
                    }
                    outputStream.write(request);
                    outputStream.flush();
                    byte[] reply = readReply(inputStream, head, REPLY_TIMEOUT_MS);
                    // Any bytes, even an incomplete frame, end the retries; only a completely
                    // empty first reply is sent again.
                    if (reply.length > 0 || !retry || attempt > 0) {
                        return reply;
                    }
                }
            } catch (IOException e) {
                PrintLog.info("DataSend", "exchange", "link failed: " + e.getMessage());
                // null tells callers the link failed, as opposed to an empty array for a timeout.
                return null;
            }
        }
    }

    /** Repeats command until the printer answers 1 (done): 0, an error code, or -1 after the seconds. */
    static int waitDone(int command, int seconds, boolean stopOnCancel, OutputStream outputStream, InputStream inputStream) {
        // Converts the seconds to a deadline: 5 gives about 5 s of 100 ms-spaced attempts, each of
        // which can itself wait up to the reply timeout.
        long end = System.currentTimeMillis() + seconds * 1000L;
        byte[] head = PrinterConstants.head(command);
        do {
            byte[] reply = request(outputStream, inputStream, command, new byte[]{1}, command, false);
            // A failed link ends the wait at once.
            if (reply == null) {
                return -1;
            }
            int error = errorCode(reply);
            // A printer error that is not ignored ends the wait with its shifted code.
            if (error != 0) {
                return error;
            }
            byte[] data = DataCheck.parseContainHeadData(reply, head);
            // Only an answer byte of 1 means done; any other answer is asked again.
            if (data != null && data.length > 0 && data[0] == 1) {
                return 0;
            }
            // Checked after each unconfirmed answer, so a cancel takes effect within one attempt.
            if (stopOnCancel && sCancelJob) {
                return -1;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as -1.
                return -1;
            }
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    static int result(byte[] reply, int command) {
        // No reply, or a failed link, gives -1.
        if (reply == null || reply.length == 0) {
            return -1;
        }
        int error = errorCode(reply);
        // Errors take precedence over any answer in the same reply.
        if (error != 0) {
            return error;
        }
        int value = DataCheck.checkValue(reply, PrinterConstants.head(command));
        // Answer 1 becomes 0 and answer 0 becomes -2; -3, -2 and -1 pass through, as does any
        // other byte, so 5 stays 5.
        return value == 1 ? 0 : value == 0 ? -2 : value;
    }

    /** The first error frame's byte shifted left by 8, skipping bytes DataProcess ignores; 0 if none. */
    static int errorCode(byte[] reply) {
        byte[] head = PrinterConstants.head(PrinterConstants.CMD_ERROR);
        int from = 0;
        // Goes through every error frame in order, so one ignored code does not hide a later one:
        // ignored 0x0A followed by 0x03 gives 768.
        while (reply != null && from < reply.length) {
            byte[] data = DataCheck.parseContainHeadData(Arrays.copyOfRange(reply, from, reply.length), head);
            // No more whole error frames means no error.
            if (data == null) {
                return 0;
            }
            if (data.length > 0 && !DataProcess.isIgnoredError(data[0])) {
                // The byte is read unsigned before the shift: 0xFF gives 65280.
                return ByteUtil.byte2int(data[0]) << 8;
            }
            from += DataResloveUtil.getByteIndexOf(Arrays.copyOfRange(reply, from, reply.length), head) + 1;
        }
        return 0;
    }

    /**
     * Collects input until it holds a whole frame starting with head, a status frame or an error
     * frame that is not ignored, or timeoutMs passed.
     */
    static byte[] readReply(InputStream inputStream, byte[] head, long timeoutMs) throws IOException {
        // Collects every chunk, so earlier frames, such as pushed progress frames, stay in the
        // result.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            int available = inputStream.available();
            if (available > 0) {
                // Reads only what is available, so the read does not block past the deadline.
                byte[] chunk = new byte[available];
                int count = inputStream.read(chunk);
                // Negative counts are treated as zero bytes read.
                received.write(chunk, 0, Math.max(count, 0));
                byte[] data = received.toByteArray();
                // Stops as soon as the wanted frame, a status frame or an error that is not
                // ignored appears; otherwise it keeps collecting until the deadline.
                if (DataCheck.parseContainHeadData(data, head) != null
                        || DataCheck.parseContainHeadData(data, PrinterConstants.head(PrinterConstants.CMD_STATUS_REPLY)) != null
                        || errorCode(data) != 0) {
                    return data;
                }
            } else {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    // An interrupt stops waiting and returns what has come so far.
                    break;
                }
            }
        }
        // On timeout, whatever arrived is returned, possibly incomplete or empty.
        return received.toByteArray();
    }

    private static byte[] pageSize(int rows, int columns, int copies, int topMargin, int flags) {
        // Rows, columns and copies each take two bytes, high first, and margin and flags one byte
        // each: 240 rows become 0x00 0xF0.
        return new byte[]{(byte) (rows >> 8), (byte) rows, (byte) (columns >> 8), (byte) columns,
                (byte) (copies >> 8), (byte) copies, (byte) topMargin, (byte) flags};
    }

    private static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value keeps only its low 8 bits: 300 becomes 44.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
