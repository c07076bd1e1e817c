/*
 * Each set holds the link and its letter. The inner command classes are non-static, so each is
 * created from a set instance and calls that set's send, which adds the letter and the line
 * ending.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * What the BPL command sets (BplaCommandSet ... BplzCommandSet) share: plain ASCII lines
 * "<letter><command> <arguments>\r\n", the letter being the set's own - S width,height (dots),
 * M media type, T print method, D darkness, G x,y,bytesPerRow,rows followed by the 1-bit rows
 * (BluetoothSppLink.rows), P copies. The command classes are bound to the set they come from.
 */
public class BplCommandSet {
    public final BluetoothSppLink connection;
    public final String letter;

    public BplCommandSet(BluetoothSppLink connection, String letter) {
        this.connection = connection;
        this.letter = letter;
    }

    public final void send(String command) throws IOException {
        // With letter A, setLabelSize(320, 96) writes the ASCII bytes of AS 320,96 followed by CR
        // LF.
        connection.write((letter + command + "\r\n").getBytes("US-ASCII"));
    }

    public class LabelCommand implements BarcodeLabelCommand {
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

    public class DrawCommand implements BarcodeDrawCommand {
        @Override
        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            // The header's byte count rounds up the same way BluetoothSppLink.rows does. A 50 x 20
            // bitmap announces 7,20 and is followed by 140 bytes, sent in a second write call.
            send("G " + x + "," + y + "," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight());
            connection.write(BluetoothSppLink.rows(bitmap));
        }
    }

    public class PrintCommand implements BarcodePrintCommand {
        @Override
        public void print(int copies) throws IOException {
            // With letter Z, print(2) sends ZP 2.
            send("P " + copies);
        }
    }

    public class PrintSettingCommand implements BarcodePrintSettingCommand {
    }

    public class FilesCommand implements BarcodeFilesCommand {
    }

    public class StatusCommand implements BarcodeStatusCommand {
    }
}
