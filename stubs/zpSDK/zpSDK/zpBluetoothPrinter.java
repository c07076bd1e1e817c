// Stand-in for the Bluetooth printer class zpSDK.zpSDK.zpBluetoothPrinter of an outside printer SDK:
// only the members the SDK calls. It opens the printer over the SDK's own Bluetooth SPP link
// (BluetoothSppLink) and sends, in a plain line language:
//   DARKNESS <n>\r\n                       for settingblackness
//   PAGE <x> <y> <width> <height> <rotate> <labelType>\r\n
//   RASTER <bytesPerRow> <rows>\r\n <rows of 1-bit pixels, MSB first, 1 = black>  FEED\r\n
//                                          for each drawBitmap, which prints the page at once.
package zpSDK.zpSDK;

import android.content.Context;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.BluetoothSppLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class zpBluetoothPrinter implements PrinterInterface {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public volatile int state = STATE_NONE;
    public BluetoothSppLink link;

    public zpBluetoothPrinter(Context context) {
    }

    public synchronized boolean openPrinterSync(String address) {
        state = STATE_CONNECTING;
        link = new BluetoothSppLink(address);
        if (link.open()) {
            state = STATE_CONNECTED;
            return true;
        }
        close();
        return false;
    }

    public synchronized void close() {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
        }
        link = null;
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
        byte[] rows = BluetoothSppLink.rows(bitmap);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        String head = "PAGE " + x + " " + y + " " + width + " " + height + " " + rotate + " " + labelType + "\r\n"
                + "RASTER " + (bitmap.getWidth() + 7) / 8 + " " + bitmap.getHeight() + "\r\n";
        page.write(head.getBytes(), 0, head.length());
        page.write(rows, 0, rows.length);
        page.write("FEED\r\n".getBytes(), 0, 6);
        return send(page.toByteArray());
    }

    public final synchronized boolean send(byte[] data) {
        if (link == null) {
            return false;
        }
        try {
            link.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
