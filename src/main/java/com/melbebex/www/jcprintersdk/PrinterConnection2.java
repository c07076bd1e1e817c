package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bluetooth SPP link to a printer named T2.../BTP..., written to by CommandSetHolder's command sets.
 * NewBeiyangPrinterDriver keeps it as its connectionHandle.
 */
public class PrinterConnection2 {
    public final String address;
    public BluetoothSocket socket;
    public OutputStream outputStream;

    public PrinterConnection2(String address) {
        this.address = address;
    }

    public boolean open() {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(BluetoothConnection.getSppUuid());
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            PrintLog.warn("PrinterConnection2", "open", e);
            try {
                close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized void write(byte[] data) throws IOException {
        if (outputStream == null) {
            throw new IOException("not open");
        }
        outputStream.write(data);
        outputStream.flush();
    }

    public synchronized void close() throws IOException {
        BluetoothSocket s = socket;
        socket = null;
        outputStream = null;
        if (s != null) {
            s.close();
        }
    }
}
