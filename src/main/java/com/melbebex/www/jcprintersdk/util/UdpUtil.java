/*
 * Runs one search round on its own daemon thread: a single datagram goes out, then replies are
 * collected until the deadline passes or a receive times out. Each reply's bytes go to
 * DataCheckWiFi.parse for CMD_SET_IP, and a non-null result is taken as the printer's name,
 * reported at most once per sender address. onScanFinish comes after the socket is closed, also
 * when sending or receiving ended with an IOException.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.UdpPacketHolder;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches WiFi printers: sends UdpPacketHolder's search datagram to searchAddress and reports
 * every printer that answers (a 0x57 0x46 frame of CMD_SET_IP carrying its name) through
 * ScanCallback, on a background thread; onScanFinish follows when the time is over.
 */
public class UdpUtil {

    /**
     * Where the search is sent: the broadcast address unless the system property
     * "jcprinter.search.address" names another (runs and tests use 127.0.0.1).
     */
    public static volatile String searchAddress = System.getProperty("jcprinter.search.address", "255.255.255.255");

    /**
     * Returns at once; both callbacks run on the search thread, not on the caller's.
     */
    public static void search(final ScanCallback scanCallback, final int seconds) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch(scanCallback, seconds);
            }
        }, "UdpUtil-search");
        thread.setDaemon(true);
        thread.start();
    }

    private static void runSearch(ScanCallback scanCallback, int seconds) {
        // Sender IPs already reported, so a printer that answers more than once is reported only
        // the first time.
        Set<String> found = new HashSet<>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Without this option a send to the broadcast address can fail with an IOException.
            socket.setBroadcast(true);
            UdpPacketHolder holder = new UdpPacketHolder(socket, InetAddress.getByName(searchAddress));
            socket.send(holder.getSendPacket());
            // Deadline in milliseconds; if seconds is 0 or less it has already passed, so the
            // datagram is sent but nothing is received and only onScanFinish follows.
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = holder.getReceivePacket();
                // receive shrinks the packet's length to the last datagram, so the length is reset
                // to the whole buffer before each receive, or a longer reply after a short one
                // would be cut off.
                packet.setLength(packet.getData().length);
                // The timeout is the time left, but at least 1 ms, because 0 would mean waiting
                // forever; with 2 ms left the timeout is 2 ms.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout means the deadline passed without another reply, so the loop ends.
                    break;
                }
                // Only the bytes actually received are parsed, not the rest of the reused buffer.
                byte[] name = DataCheckWiFi.parse(Arrays.copyOf(packet.getData(), packet.getLength()), PrinterConstants.CMD_SET_IP);
                String ip = packet.getAddress().getHostAddress();
                if (name != null && found.add(ip)) {
                    scanCallback.onPrinterFound(new String(name, Charset.forName("UTF-8")), ip);
                }
            }
        } catch (IOException e) {
            // Any send or receive failure only ends the search early.
            PrintLog.info("UdpUtil", "search", e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Placed outside the try so it also runs after an IOException; an unchecked exception from
        // parse or from the callback would skip it.
        scanCallback.onScanFinish();
    }
}
