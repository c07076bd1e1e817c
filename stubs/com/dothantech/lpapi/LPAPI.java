// Stand-in for the print API com.dothantech.lpapi.LPAPI of an outside printer SDK: only the
// members the SDK calls. It opens the printer over the SDK's own Bluetooth SPP link
// (BluetoothSppLink) and sends each committed page in a plain line language:
//   SIZE <widthMm> <heightMm> <orientation>\r\n   GAP <n>\r\n (if set)   DENSITY <n>\r\n (if set)
//   BITMAP <bytesPerRow> <rows>\r\n <rows of 1-bit pixels, MSB first, 1 = black>   PRINT\r\n
// and CANCEL\r\n on cancel. Results come back on a worker thread through Callback.
package com.dothantech.lpapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BluetoothSppLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LPAPI implements IDzPrinter {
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
    public BluetoothSppLink link;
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
        link = new BluetoothSppLink(printerAddress.macAddress);
        if (!link.open()) {
            link = null;
            setState(PrinterState.Disconnected);
            return false;
        }
        printerInfo.deviceWidth = DEFAULT_WIDTH_MM;
        worker = Executors.newSingleThreadExecutor();
        setState(PrinterState.Connected);
        return true;
    }

    @Override
    public boolean isPrinterOpened() {
        return link != null && state != PrinterState.Disconnected;
    }

    @Override
    public synchronized void closePrinter() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
        }
        link = null;
        setState(PrinterState.Disconnected);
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
        ExecutorService executor = worker;
        if (executor == null) {
            callback.onPrintFailed("Other");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    state = PrinterState.Printing;
                    ByteArrayOutputStream job = new ByteArrayOutputStream();
                    job.write(header.getBytes("US-ASCII"));
                    if (bitmap != null) {
                        job.write(BluetoothSppLink.rows(bitmap));
                    }
                    job.write("PRINT\r\n".getBytes("US-ASCII"));
                    link.write(job.toByteArray());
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
        ExecutorService executor = worker;
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    link.write("CANCEL\r\n".getBytes("US-ASCII"));
                } catch (Exception e) {
                }
            }
        });
    }
}
