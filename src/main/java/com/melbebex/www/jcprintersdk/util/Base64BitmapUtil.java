/*
 * Converts between Android bitmaps and single-line Base64 text by way of PNG bytes.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps to and from Base64 text (PNG inside), as the renderer's image elements carry them.
 */
public class Base64BitmapUtil {

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the round trip keeps every
        // pixel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Null when the text is not Base64 of an image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            // DEFAULT accepts line breaks in the text, so both this class's NO_WRAP output and
            // wrapped Base64 decode; malformed Base64 throws IllegalArgumentException, caught
            // below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Yields null when the bytes decode but are not an image format BitmapFactory knows.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
