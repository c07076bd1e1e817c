// Stand-in for the Bluetooth printer class zpSDK.zpSDK.zpBluetoothPrinter of an outside printer SDK:
// only the members the SDK calls. It opens the printer through Android's Bluetooth classes (an
// RFCOMM socket to the SPP service) and sends, in a plain line language:
//   DARKNESS <n>\r\n                       for settingblackness
//   PAGE <x> <y> <width> <height> <rotate> <labelType>\r\n
//   RASTER <bytesPerRow> <rows>\r\n <rows of 1-bit pixels, MSB first, 1 = black>  FEED\r\n
//                                          for each drawBitmap, which prints the page at once.
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class zpBluetoothPrinter implements PrinterInterface {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public final Context context;
    public volatile int state = STATE_NONE;
    public BluetoothSocket socket;
    public OutputStream out;

    public zpBluetoothPrinter(Context context) {
        this.context = context;
    }

    public synchronized boolean openPrinterSync(String address) {
        state = STATE_CONNECTING;
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            state = STATE_CONNECTED;
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
        out = null;
        state = STATE_NONE;
    }

    public int getPrintersState() {
        return state;
    }

    @Override
    public boolean settingblackness(int darkness) {
        return send(("DARKNESS " + darkness + "\r\n").getBytes());
    }

    public boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate, int labelType) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rows = new byte[bytesPerRow * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = pixels[row * w + col];
                if (Color.alpha(c) >= 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                    rows[row * bytesPerRow + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        String head = "PAGE " + x + " " + y + " " + width + " " + height + " " + rotate + " " + labelType + "\r\n"
                + "RASTER " + bytesPerRow + " " + h + "\r\n";
        page.write(head.getBytes(), 0, head.length());
        page.write(rows, 0, rows.length);
        page.write("FEED\r\n".getBytes(), 0, 6);
        return send(page.toByteArray());
    }

    public final synchronized boolean send(byte[] data) {
        if (out == null) {
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
