/*
 * Runs a background heartbeat: about once a second, while both this task and HeartbeatManager are
 * enabled, exchange sends the command under DataSend.sendDataLock and waits up to a second for a
 * matching reply frame. A valid payload marks the manager ready and goes to report. report fires a
 * callback only for values that differ from the shared PrinterConstants.heartStatus. The task is
 * off until setEnabled(true) is called, so without that call run returns at once.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sends the heartbeat while HeartbeatManager allows and reports cover, battery and paper
 * changes; a write failure or MAX_MISSES bad or missing replies in a row close the link.
 */
public class HeartBeatTask implements Runnable {

    private static final int INTERVAL_MS = 1000;
    private static final int REPLY_TIMEOUT_MS = 1000;
    private static final int MAX_MISSES = 3;

    private final PrinterConnection connection;
    private final Callback callback;
    private final byte[] heartBeatCmd;
    private volatile boolean enabled;

    public HeartBeatTask(PrinterConnection connection, Callback callback, byte[] heartBeatCmd, int printerModel, int mode, int protocol) {
        this.connection = connection;
        this.callback = callback;
        this.heartBeatCmd = heartBeatCmd;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void run() {
        HeartbeatManager manager = HeartbeatManager.getInstance();
        byte[] head = Arrays.copyOf(heartBeatCmd, 3);
        // Consecutive misses: a valid reply resets it to 0, and an IOException sets it straight to
        // MAX_MISSES. The sequence null, null, valid, null leaves it at 1.
        int misses = 0;
        while (enabled) {
            if (manager.isEnabled()) {
                byte[] reply = null;
                try {
                    synchronized (DataSend.sendDataLock) {
                        // Checked again under the lock: another exchange may have taken the link.
                        if (manager.isEnabled() && enabled) {
                            reply = exchange(head);
                            misses = reply == null ? misses + 1 : 0;
                        }
                    }
                } catch (IOException e) {
                    misses = MAX_MISSES;
                }
                if (misses >= MAX_MISSES) {
                    PrintLog.info("HeartBeatTask", "run", "link lost");
                    manager.setReady(false);
                    // Only a loss the task found itself closes the link and reports the
                    // disconnect; if setEnabled(false) came first, the link is left open.
                    if (enabled) {
                        enabled = false;
                        connection.close();
                        callback.onDisConnect();
                    }
                    break;
                }
                if (reply != null && enabled) {
                    manager.setReady(true);
                    report(reply);
                }
            }
            pause(INTERVAL_MS);
        }
        // Also runs after the break above, so isReady is false whenever the task has stopped.
        manager.setReady(false);
    }

    /**
     * Sends the command and waits for a whole reply frame that starts with head.
     *
     * @return the frame's payload, or null when none came in time or it was malformed
     */
    private byte[] exchange(byte[] head) throws IOException {
        OutputStream out = connection.getOutputStream();
        InputStream in = connection.getInputStream();
        if (out == null || in == null) {
            throw new IOException("no link");
        }
        // Bytes already waiting on the input stream are not drained first; they are gathered with
        // the reply and searched along with it.
        out.write(heartBeatCmd);
        out.flush();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            int available = in.available();
            if (available <= 0) {
                pause(20);
                continue;
            }
            byte[] chunk = new byte[available];
            received.write(chunk, 0, in.read(chunk));
            byte[] data = received.toByteArray();
            int index = DataResloveUtil.getByteIndexOf(data, head);
            if (index == -1 || data.length < index + 4) {
                continue;
            }
            // end is the checksum's position: head at index 0 and length byte 3 give end 7,
            // payload bytes 4 to 6, checksum at 7 and 0xAA at 8 and 9. So ten bytes must be in
            // before the frame is judged.
            int end = index + 4 + ByteUtil.byte2int(data[index + 3]);
            if (data.length < end + 3) {
                continue;
            }
            // Any of these ends the wait at once and counts as a miss, since report reads three
            // bytes: a complete frame with under three payload bytes, a checksum unlike the XOR
            // taken from the command byte on, or no 0xAA 0xAA tail.
            if (end - index - 4 < 3 || data[end] != ByteUtil.xor(data, index + 2, end) || data[end + 1] != (byte) 0xAA || data[end + 2] != (byte) 0xAA) {
                return null;
            }
            return Arrays.copyOfRange(data, index + 4, end);
        }
        return null;
    }

    // wall-clock waits: SystemClock.sleep does not wait where the clock is simulated (Robolectric)
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // as with SystemClock.sleep, an interrupt does not end the task
        }
    }

    private void report(byte[] payload) {
        HeartStatus status = PrinterConstants.heartStatus;
        int cover = ByteUtil.byte2int(payload[0]);
        int power = ByteUtil.byte2int(payload[1]);
        int paper = ByteUtil.byte2int(payload[2]);
        // Compared with the last stored value, so an unchanged reading raises no callback; report
        // never resets these fields.
        if (status.coverStatus != cover) {
            status.coverStatus = cover;
            callback.onCoverStatus(cover);
        }
        if (status.powerLevel != power) {
            status.powerLevel = power;
            callback.onElectricityChange(power);
        }
        if (status.paperStatus != paper) {
            status.paperStatus = paper;
            callback.onPaperStatus(paper);
        }
    }
}
