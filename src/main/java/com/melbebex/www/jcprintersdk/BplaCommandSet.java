package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The BPLA command set: plain ASCII lines "A<command> <arguments>\r\n" -
 * AS width,height (dots), AM media type, AT print method, AD darkness,
 * AG x,y,bytesPerRow,rows followed by the 1-bit rows (BarcodeCommandB.toRows), AP copies.
 * One instance per connection; the command classes are bound to it.
 */
public class BplaCommandSet {
    public static BplaCommandSet instance;
    public final PrinterConnection2 connection;

    public BplaCommandSet(PrinterConnection2 connection) {
        this.connection = connection;
    }

    public static BplaCommandSet getInstance(PrinterConnection2 connection) {
        if (instance == null || instance.connection != connection) {
            synchronized (BplaCommandSet.class) {
                if (instance == null || instance.connection != connection) {
                    instance = new BplaCommandSet(connection);
                }
            }
        }
        return instance;
    }

    public final void send(String command) throws IOException {
        connection.write(("A" + command + "\r\n").getBytes("US-ASCII"));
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
