/*
 * Builds the byte frames WiFi printers expect and keeps the ID byte they carry. The singleton
 * holds that ID. setIpEnd fills it from the device's network interfaces, and callers read it
 * through getIpByte when building each frame, so frames built before setIpEnd carry 0. frame lays
 * out the fixed bytes and the payload, then insertIpData sets the ID and computes the check byte.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The WiFi printers' frame: 0x57 0x46, an ID byte (the last byte of this device's IPv4 address,
 * taken by setIpEnd when a search starts), command, payload length, payload, XOR of ID to
 * payload, 0xAA 0xAA. PacketBuilder builds the image rows in it; the commands are
 * PrinterConstants'.
 */
public class InstructionSetWiFi {

    private static volatile InstructionSetWiFi instance;

    private volatile int ipByte;

    public static InstructionSetWiFi getInstance() {
        if (instance == null) {
            // Double-checked locking: the volatile field makes a fully built instance visible to
            // other threads, and the second null test inside the lock keeps two threads from each
            // creating one.
            synchronized (InstructionSetWiFi.class) {
                if (instance == null) {
                    instance = new InstructionSetWiFi();
                }
            }
        }
        return instance;
    }

    /** The ID byte of the frames this device sends (0 until setIpEnd ran). */
    public int getIpByte() {
        return ipByte;
    }

    /** Takes the last byte of this device's first non-loopback IPv4 address as the ID, and returns it. */
    public int setIpEnd() {
        try {
            Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
            while (faces != null && faces.hasMoreElements()) {
                for (InetAddress address : Collections.list(faces.nextElement().getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // & 0xFF turns the signed byte into 0 to 255, so a last byte of (byte)
                        // 0xC8 reads -56 and becomes 200.
                        ipByte = address.getAddress()[3] & 0xFF;
                        return ipByte;
                    }
                }
            }
        } catch (SocketException e) {
            // no interface list: the ID stays as it was
        }
        return ipByte;
    }

    /** A copy of frame with id as its ID byte and the check byte redone. */
    public static byte[] insertIpData(byte[] frame, int id) {
        // Cloning leaves the caller's frame unchanged.
        byte[] result = frame.clone();
        result[2] = (byte) id;
        // The check byte sits just before the two 0xAA bytes. For a one-byte payload the frame is
        // 9 long, so the check byte goes at index 6, after the ID, command, length and payload at
        // 2 to 5.
        result[result.length - 3] = ByteUtil.xor(result, 2, result.length - 3);
        return result;
    }

    /** The whole WiFi frame of an ID, a command and its payload. */
    public static byte[] frame(int id, int command, byte[] payload) {
        // Eight fixed bytes: two header, ID, command, length, check and two trailer.
        byte[] frame = new byte[payload.length + 8];
        frame[0] = 0x57;
        frame[1] = 0x46;
        frame[2] = (byte) id;
        frame[3] = (byte) command;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[frame.length - 2] = (byte) 0xAA;
        frame[frame.length - 1] = (byte) 0xAA;
        return insertIpData(frame, id);
    }
}
