/*
 * Implemented by BplCommandSet.DrawCommand, which sends a header line and then the bitmap's row
 * bytes.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Draw commands of a command set: an image at (x, y) in dots, sent as 1-bit rows.
 */
public interface BarcodeDrawCommand {
    void drawImage(int x, int y, Bitmap bitmap) throws IOException;
}
