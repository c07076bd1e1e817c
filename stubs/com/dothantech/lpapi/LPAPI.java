// Stand-in for the print API com.dothantech.lpapi.LPAPI of an outside printer SDK: only the
// members the SDK calls. It opens the printer through Android's Bluetooth classes (an RFCOMM
// socket to the SPP service) and sends each committed page in a plain line language:
//   SIZE <widthMm> <heightMm> <orientation>\r\n   GAP <n>\r\n (if set)   DENSITY <n>\r\n (if set)
//   BITMAP <bytesPerRow> <rows>\r\n <rows of 1-bit pixels, MSB first, 1 = black>   PRINT\r\n
// and CANCEL\r\n on cancel. Results come back on a worker thread through Callback.
package com.dothantech.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.dothantech.printer.IDzPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LPAPI implements IDzPrinter {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int DEFAULT_WIDTH_MM = 48;

    /** State changes and page results, reported on the worker thread (state changes on the caller's). */
    public interface Callback {
        void onStateChange(PrinterAddress address, PrinterState state);

        void onPrintSuccess();

        void onPrintFailed(Object reason);
    }

    public final Callback callback;
    public volatile PrinterState state = PrinterState.Disconnected;
    public PrinterAddress address;
    public BluetoothSocket socket;
    public OutputStream out;
    public ExecutorService worker;
    public final PrinterInfo printerInfo = new PrinterInfo();
    public double pageWidthMm, pageHeightMm;
    public int orientation;
    public Bitmap page;

    public LPAPI(Callback callback) {
        this.callback = callback;
    }

    public final void setState(PrinterState newState) {
        state = newState;
        if (callback != null) {
            callback.onStateChange(address, newState);
        }
    }

    @Override
    public synchronized boolean openPrinterByAddress(PrinterAddress printerAddress) {
        address = printerAddress;
        setState(PrinterState.Connecting);
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printerAddress.macAddress);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            printerInfo.deviceName = device.getName();
            printerInfo.deviceAddress = printerAddress.macAddress;
            printerInfo.deviceWidth = DEFAULT_WIDTH_MM;
        } catch (Exception e) {
            closeSocket();
            setState(PrinterState.Disconnected);
            return false;
        }
        worker = Executors.newSingleThreadExecutor();
        setState(PrinterState.Connected);
        return true;
    }

    @Override
    public boolean isPrinterOpened() {
        return socket != null && state != PrinterState.Disconnected;
    }

    @Override
    public synchronized void closePrinter() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        closeSocket();
        setState(PrinterState.Disconnected);
    }

    public final void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
        out = null;
    }

    @Override
    public PrinterState getPrinterState() {
        return state;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void startJob(double widthMm, double heightMm, int orientation) {
        pageWidthMm = widthMm;
        pageHeightMm = heightMm;
        this.orientation = orientation;
        page = null;
    }

    /** The page is the bitmap as given, pixel for pixel; the placement is not used. */
    public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
        page = bitmap;
    }

    /** Sends the page once more (a page stays until the next startJob), then reports the result. */
    public void commitJobWithParam(Bundle param) {
        StringBuilder head = new StringBuilder();
        head.append("SIZE ").append(pageWidthMm).append(' ').append(pageHeightMm).append(' ').append(orientation).append("\r\n");
        if (param.containsKey("GAP_TYPE")) {
            head.append("GAP ").append(param.getInt("GAP_TYPE")).append("\r\n");
        }
        if (param.containsKey("PRINT_DENSITY")) {
            head.append("DENSITY ").append(param.getInt("PRINT_DENSITY")).append("\r\n");
        }
        final Bitmap bitmap = page;
        final int bytesPerRow = bitmap == null ? 0 : (bitmap.getWidth() + 7) / 8;
        head.append("BITMAP ").append(bytesPerRow).append(' ').append(bitmap == null ? 0 : bitmap.getHeight()).append("\r\n");
        final String header = head.toString();
        ExecutorService w = worker;
        if (w == null) {
            callback.onPrintFailed("Other");
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    state = PrinterState.Printing;
                    ByteArrayOutputStream job = new ByteArrayOutputStream();
                    job.write(header.getBytes("US-ASCII"));
                    if (bitmap != null) {
                        job.write(raster(bitmap, bytesPerRow));
                    }
                    job.write("PRINT\r\n".getBytes("US-ASCII"));
                    out.write(job.toByteArray());
                    out.flush();
                    state = PrinterState.Connected;
                    callback.onPrintSuccess();
                } catch (Exception e) {
                    state = PrinterState.Connected;
                    callback.onPrintFailed("Other");
                }
            }
        });
    }

    public void endJob() {
        page = null;
    }

    public void cancel() {
        page = null;
        ExecutorService w = worker;
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write("CANCEL\r\n".getBytes("US-ASCII"));
                    out.flush();
                } catch (Exception e) {
                }
            }
        });
    }

    public static byte[] raster(Bitmap bitmap, int bytesPerRow) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rows = new byte[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                if (Color.alpha(c) >= 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                    rows[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return rows;
    }
}
