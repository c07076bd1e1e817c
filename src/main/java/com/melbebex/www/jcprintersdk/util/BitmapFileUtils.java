package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bitmap helpers of the print tasks: how much of a page must be cut to fit the print head, and
 * page bitmaps from image files.
 */
public class BitmapFileUtils {

    public static final int CUTTING_POSITION_LEFT = 1;
    public static final int CUTTING_POSITION_BOTH_SIDES = 2;
    public static final int CUTTING_POSITION_RIGHT = 3;

    /**
     * Pixels to cut so that the page's width across the head (its height when rotation is 90 or
     * 270) fits maxWidth: the whole excess for one side, half of it (rounded up) for both sides.
     * 0 when the page fits.
     */
    public static int getTrimming(int rotation, int width, int height, int cuttingPosition, int maxWidth) {
        int across = (rotation == 90 || rotation == 270) ? height : width;
        int excess = across - maxWidth;
        if (excess <= 0) {
            return 0;
        }
        return cuttingPosition == CUTTING_POSITION_BOTH_SIDES ? (excess + 1) / 2 : excess;
    }

    /**
     * The image file as a bitmap, scaled to the template's "width" and "height" (pixels) when
     * both are given; null when the file cannot be decoded.
     */
    public static Bitmap genBitmap(String imagePath, String templateJson) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return null;
        }
        try {
            JSONObject template = new JSONObject(templateJson);
            int width = template.optInt("width");
            int height = template.optInt("height");
            if (width > 0 && height > 0) {
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        } catch (JSONException e) {
            // Not a template: the image is used at its own size.
        }
        return bitmap;
    }
}
