/*
 * Prepares label pages for the print head. A caller can ask getTrimming how far a page overhangs
 * the head. renderPage turns the page, blanks its margins and reduces it to pure black and white
 * dots. It then hands the result to BluetoothSppLink.rows for printing or to Base64BitmapUtil for
 * a preview. genBitmap supplies a page from an image file, optionally scaled to a template's size.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.BluetoothSppLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bitmap helpers of the print tasks: how much of a page must be cut to fit the print head, page
 * bitmaps from image files, and a drawn page as it prints.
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
        // Example: a 400 x 240 page at rotation 90 measures 240 across, so against maxWidth 384
        // nothing is cut.
        int across = (rotation == 90 || rotation == 270) ? height : width;
        int excess = across - maxWidth;
        if (excess <= 0) {
            return 0;
        }
        // Example: width 401 and maxWidth 384 give excess 17, so 17 for one side and (17 + 1) / 2
        // = 9 for each of both sides; any cuttingPosition other than 2 counts as one side.
        return cuttingPosition == CUTTING_POSITION_BOTH_SIDES ? (excess + 1) / 2 : excess;
    }

    /**
     * The page as the printer gets it: turned clockwise by rotation (90, 180 or 270), the margins
     * (pixels, at the sides of the turned page) blanked, every dot black or white
     * (BluetoothSppLink.isBlack). With preview, the Base64 text of its whole PNG; otherwise the
     * rows of 1-bit dots of its left maxWidth columns.
     */
    public static byte[] renderPage(int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, Bitmap page, boolean preview, int maxWidth) {
        int width = page.getWidth();
        int height = page.getHeight();
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        // Only printing is cut to the head width, from the left; a preview keeps the whole turned
        // page, so it also shows columns the printer will not get.
        int rowWidth = preview ? outWidth : Math.min(outWidth, maxWidth);
        int[] dots = new int[rowWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < rowWidth; x++) {
                // the turned page's dot (x, y) is the page's (pageX, pageY)
                int pageX = rotation == 90 ? y : rotation == 180 ? width - 1 - x : rotation == 270 ? width - 1 - y : x;
                int pageY = rotation == 90 ? height - 1 - x : rotation == 180 ? height - 1 - y : rotation == 270 ? x : y;
                // Margins are measured against the full turned width, not rowWidth, so a right
                // margin sits at the page's own edge even when those columns are later cut.
                boolean inside = x >= marginLeft && x < outWidth - marginRight && y >= marginTop && y < outHeight - marginBottom;
                // Dots inside the margins become white whatever the page holds there.
                dots[y * rowWidth + x] = inside && BluetoothSppLink.isBlack(page.getPixel(pageX, pageY)) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap printed = Bitmap.createBitmap(dots, rowWidth, outHeight, Bitmap.Config.ARGB_8888);
        // The preview bytes are the characters of the Base64 text, not PNG bytes.
        return preview ? Base64BitmapUtil.bitmapToBase64(printed).getBytes() : BluetoothSppLink.rows(printed);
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
            // optInt gives 0 for a missing or non-numeric key, so a template lacking either size
            // keeps the image at its own size.
            int width = template.optInt("width");
            int height = template.optInt("height");
            if (width > 0 && height > 0) {
                // Filtering smooths the scaled image; renderPage later reduces it to black and
                // white anyway.
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        } catch (JSONException e) {
            // Not a template: the image is used at its own size.
        }
        return bitmap;
    }
}
