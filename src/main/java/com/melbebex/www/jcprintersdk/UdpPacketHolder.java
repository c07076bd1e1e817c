/*
 * Holds a UDP socket and two reusable packets for one address on port 3289. The send packet is
 * built once from the IP-setting instruction data, and the receive packet uses a 50-byte buffer.
 * The running and listening flags are volatile, so a loop on another thread sees changes made by
 * setRunning and setListening.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpPacketHolder {

    public DatagramSocket socket;
    public volatile boolean running;
    public volatile boolean listening;

    public DatagramPacket sendPacket;
    public DatagramPacket receivePacket;

    public UdpPacketHolder(DatagramSocket socket, InetAddress address) {
        this.socket = socket;
        setListening(true);

        // Replies longer than 50 bytes are cut to the buffer size, and each receive into
        // receivePacket overwrites the previous data.
        byte[] receiveData = new byte[50];

        byte[] sendData = InstructionSetWiFi.insertIpData(PrintConstants.SET_IP_HEADER, InstructionSetWiFi.getInstance().setIpEnd());
        sendPacket = new DatagramPacket(sendData, sendData.length, address, 3289);

        receivePacket = new DatagramPacket(receiveData, 50);

    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Only the reference is cleared; getSocket returns null afterwards.
     */
    public void close() {
        socket = null;
    }

    public DatagramPacket getReceivePacket() {
        return receivePacket;
    }

    public DatagramPacket getSendPacket() {
        return sendPacket;
    }
}
