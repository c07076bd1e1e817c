package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

/**
 * Draw commands of a command set: an image at (x, y) in dots, sent as 1-bit rows.
 */
public interface BarcodeCommandB {
    void drawImage(int x, int y, Bitmap bitmap) throws IOException;

    /** Rows of (width + 7) / 8 bytes, MSB first, 1 = black (opaque and darker than mid grey). */
    static byte[] toRows(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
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
