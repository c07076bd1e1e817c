/*
 * open must succeed before write. It builds an RFCOMM socket to the address with
 * BluetoothConnection's SPP UUID and keeps the socket's output stream. write and close are
 * synchronized on the link, so close cannot clear the stream in the middle of a write. rows and
 * isBlack are static helpers that turn a bitmap into the 1-bit row bytes the BPL command sets
 * send.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bluetooth SPP link to a printer of another make: NewBeiyangPrinterDriver's connectionHandle, written
 * to by CommandSetHolder's command sets; also the link of the LPAPI and zpSDK stand-ins.
 */
public class BluetoothSppLink {
    public final String address;
    public BluetoothSocket socket;
    public OutputStream outputStream;

    public BluetoothSppLink(String address) {
        this.address = address;
    }

    public boolean open() {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(BluetoothConnection.getSppUuid());
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            PrintLog.warn("BluetoothSppLink", "open", e);
            try {
                close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized void write(byte[] data) throws IOException {
        // Writing before open, after close or after a failed open throws here.
        if (outputStream == null) {
            throw new IOException("not open");
        }
        outputStream.write(data);
        outputStream.flush();
    }

    public synchronized void close() throws IOException {
        // The fields are cleared before the socket is closed, so later writes see not open even if
        // close throws.
        BluetoothSocket s = socket;
        socket = null;
        outputStream = null;
        if (s != null) {
            s.close();
        }
    }

    /** Rows of (width + 7) / 8 bytes, MSB first, 1 = black (opaque and darker than mid grey). */
    public static byte[] rows(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Each row is padded to whole bytes: width 50 gives 7 bytes, the last using only 2 bits.
        int bytesPerRow = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rows = new byte[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isBlack(pixels[y * w + x])) {
                    // MSB first: x = 10 lands in byte 1 with mask 0x80 >> 2 = 0x20.
                    rows[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return rows;
    }

    /** A black dot: opaque and darker than mid grey. */
    public static boolean isBlack(int color) {
        // A grey of (128, 128, 128) sums to 384 and counts as white. Black also needs an alpha of
        // at least 128.
        return Color.alpha(color) >= 128 && Color.red(color) + Color.green(color) + Color.blue(color) < 384;
    }
}
