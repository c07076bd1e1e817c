/*
 * Sends single print commands to a WiFi printer and turns each reply into a result code. The
 * public senders only choose the command and payload. command gets the raw bytes from request and
 * checks them in order: no reply, then an error frame, then an unreadable reply, then the first
 * payload byte. request holds the shared DataSend lock across the write and the read, so replies
 * to concurrent calls cannot mix.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Print commands to WiFi printers in InstructionSetWiFi's frame, with PrinterConstants' command
 * bytes; a reply carries the request's command. Results: 0 accepted, -1 no reply or link failure,
 * -2 refused, -3 not supported or unreadable, -4 printer error (reported by DataCheckWiFi).
 */
public class DataSendWiFi {

    /** Set while a WiFi job is being cancelled (B21WiFiPrinter). */
    public static volatile boolean sCancelJob = false;

    private static final int REPLY_TIMEOUT_MS = 2000;

    public static int printStartInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return command(PrinterConstants.CMD_PRINT_START, new byte[]{1}, outputStream, inputStream, callback);
    }

    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return command(PrinterConstants.CMD_PAGE_START, new byte[]{1}, outputStream, inputStream, callback);
    }

    public static int printPageHeightInstructionSend(int rows, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The row count goes as two bytes, high byte first, so only its low 16 bits are sent; 300
        // rows gives 0x01 0x2C.
        return command(PrinterConstants.CMD_PAGE_HEIGHT, new byte[]{(byte) (rows >> 8), (byte) rows}, outputStream, inputStream, callback);
    }

    static int command(int command, byte[] payload, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        byte[] reply = request(command, payload, outputStream, inputStream);
        if (reply == null || reply.length == 0) {
            return -1;
        }
        // Error frames are checked before parse, so a printer error yields -4 even when no reply
        // of the command itself arrived.
        if (DataCheckWiFi.reportError(reply, callback)) {
            return -4;
        }
        byte[] data = DataCheckWiFi.parse(reply, command);
        if (data == null || data.length == 0) {
            return -3;
        }
        // The printer accepts with 1 in the first payload byte; any other value, such as 0, means
        // refused.
        return data[0] == 1 ? 0 : -2;
    }

    /**
     * Drops stale input, writes the frame and collects input until a whole frame of the command
     * or an error frame came, or the timeout passed; null on a link failure.
     */
    static byte[] request(int command, byte[] payload, OutputStream outputStream, InputStream inputStream) {
        synchronized (DataSend.sendDataLock) {
            try {
                // Discards bytes left from earlier exchanges so they are not read as part of this
                // reply.
                DataSend.clearStream(inputStream, new byte[64]);
                outputStream.write(InstructionSetWiFi.frame(InstructionSetWiFi.getInstance().getIpByte(), command, payload));
                outputStream.flush();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
                while (System.currentTimeMillis() < end) {
                    int available = inputStream.available();
                    if (available <= 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    byte[] chunk = new byte[available];
                    // read may return -1 at end of stream; clamping to 0 then appends nothing and
                    // polling goes on.
                    received.write(chunk, 0, Math.max(inputStream.read(chunk), 0));
                    byte[] data = received.toByteArray();
                    // Parsing the whole buffer after each chunk lets a frame split across several
                    // reads be recognised once its last byte arrives.
                    if (DataCheckWiFi.parse(data, command) != null || DataCheckWiFi.parse(data, PrinterConstants.CMD_ERROR) != null) {
                        return data;
                    }
                }
                // On timeout the partial or empty buffer is returned; command maps empty to -1 and
                // an incomplete frame to -3.
                return received.toByteArray();
            } catch (IOException e) {
                PrintLog.info("DataSendWiFi", "request", "link failed: " + e.getMessage());
                return null;
            } catch (InterruptedException e) {
                return new byte[0];
            }
        }
    }
}
