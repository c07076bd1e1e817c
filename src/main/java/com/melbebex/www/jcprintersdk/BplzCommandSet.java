package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The BPLZ command set: plain ASCII lines "Z<command> <arguments>\r\n" -
 * ZS width,height (dots), ZM media type, ZT print method, ZD darkness,
 * ZG x,y,bytesPerRow,rows followed by the 1-bit rows (BarcodeCommandB.toRows), ZP copies.
 * One instance per connection; the command classes are bound to it.
 */
public class BplzCommandSet {
    public static BplzCommandSet instance;
    public final PrinterConnection2 connection;

    public BplzCommandSet(PrinterConnection2 connection) {
        this.connection = connection;
    }

    public static BplzCommandSet getInstance(PrinterConnection2 connection) {
        if (instance == null || instance.connection != connection) {
            synchronized (BplzCommandSet.class) {
                if (instance == null || instance.connection != connection) {
                    instance = new BplzCommandSet(connection);
                }
            }
        }
        return instance;
    }

    public final void send(String command) throws IOException {
        connection.write(("Z" + command + "\r\n").getBytes("US-ASCII"));
    }

    public class LabelCommand implements BarcodeCommandA {
        @Override
        public void setLabelSize(int width, int height) throws IOException {
            send("S " + width + "," + height);
        }

        @Override
        public void setMediaType(int type) throws IOException {
            send("M " + type);
        }

        @Override
        public void setPrintMethod(int method) throws IOException {
            send("T " + method);
        }

        @Override
        public void setDarkness(int darkness) throws IOException {
            send("D " + darkness);
        }
    }

    public class DrawCommand implements BarcodeCommandB {
        @Override
        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            send("G " + x + "," + y + "," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight());
            connection.write(BarcodeCommandB.toRows(bitmap));
        }
    }

    public class PrintCommand implements BarcodeCommandC {
        @Override
        public void print(int copies) throws IOException {
            send("P " + copies);
        }
    }

    public class PrintSettingCommand implements BarcodeCommandD {
    }

    public class FilesCommand implements BarcodeCommandE {
    }

    public class StatusCommand implements BarcodeCommandF {
    }
}
