package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The BPLC command set: plain ASCII lines "C<command> <arguments>\r\n" -
 * CS width,height (dots), CM media type, CT print method, CD darkness,
 * CG x,y,bytesPerRow,rows followed by the 1-bit rows (BarcodeCommandB.toRows), CP copies.
 * One instance per connection; the command classes are bound to it.
 */
public class BplcCommandSet {
    public static BplcCommandSet instance;
    public final PrinterConnection2 connection;

    public BplcCommandSet(PrinterConnection2 connection) {
        this.connection = connection;
    }

    public static BplcCommandSet getInstance(PrinterConnection2 connection) {
        if (instance == null || instance.connection != connection) {
            synchronized (BplcCommandSet.class) {
                if (instance == null || instance.connection != connection) {
                    instance = new BplcCommandSet(connection);
                }
            }
        }
        return instance;
    }

    public final void send(String command) throws IOException {
        connection.write(("C" + command + "\r\n").getBytes("US-ASCII"));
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
