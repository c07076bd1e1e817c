/*
 * Stand-in for the label renderer (com.niimbot.canvas.image.NBCanvasImageApi): not a rebuild, a plain
 * renderer of the label JSON written by NBCanvasImageApiSzwy. It paints a white label of the label's
 * size and draws its image elements (scaled to their box, nearest pixel); other element types are
 * skipped. Margins are left to the caller, which blanks them itself.
 */
package com.niimbot.canvas.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class NBCanvasImageApi {

    /**
     * Renders the label at dotsPerMmX x dotsPerMmY, turned clockwise by orientation (0, 90, 180,
     * 270) and moved by offsets {vertical, horizontal} in mm. Null when the JSON is not a label.
     */
    public static NBCanvasImage nPrintDrawMargin(int orientation, String labelJson, float dotsPerMmX, float dotsPerMmY,
                                                 boolean mirror, float[] margins, float[] offsets, int[] colors) {
        try {
            JSONObject label = new JSONObject(labelJson);
            int width = toPix(label.getDouble("width"), dotsPerMmX);
            int height = toPix(label.getDouble("height"), dotsPerMmY);
            if (width <= 0 || height <= 0) {
                return null;
            }
            int[] page = new int[width * height];
            java.util.Arrays.fill(page, 0xFFFFFFFF);
            JSONArray elements = label.optJSONArray("elements");
            for (int e = 0; elements != null && e < elements.length(); e++) {
                JSONObject element = elements.getJSONObject(e);
                if ("image".equals(element.optString("type"))) {
                    drawImage(page, width, height, element, dotsPerMmX, dotsPerMmY,
                            offsets.length > 1 ? offsets[1] : 0, offsets.length > 0 ? offsets[0] : 0);
                }
            }
            return toImage(page, width, height, orientation);
        } catch (Exception e) {
            return null;
        }
    }

    public static int toPix(double mm, float dotsPerMm) {
        double pix = mm * dotsPerMm;
        return pix - Math.floor(pix) >= 1e-10 ? (int) pix + 1 : (int) pix;
    }

    public static void drawImage(int[] page, int width, int height, JSONObject element, float dpmX, float dpmY,
                                 float offsetX, float offsetY) throws Exception {
        byte[] bytes = Base64.decode(element.getString("imageData"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return;
        }
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int[] src = new int[srcW * srcH];
        bitmap.getPixels(src, 0, srcW, 0, 0, srcW, srcH);
        int rotate = ((element.optInt("rotate") % 360) + 360) % 360;
        boolean turned = rotate == 90 || rotate == 270;
        int left = (int) Math.round((element.getDouble("x") + offsetX) * dpmX);
        int top = (int) Math.round((element.getDouble("y") + offsetY) * dpmY);
        int boxW = toPix(element.getDouble("width"), dpmX);
        int boxH = toPix(element.getDouble("height"), dpmY);
        int threshold = element.optInt("imageProcessing") == 1 ? element.optInt("threshold", 127) : -1;
        int turnedW = turned ? srcH : srcW;
        int turnedH = turned ? srcW : srcH;
        for (int y = 0; y < boxH; y++) {
            for (int x = 0; x < boxW; x++) {
                int px = left + x;
                int py = top + y;
                if (px < 0 || py < 0 || px >= width || py >= height) {
                    continue;
                }
                // (tx, ty) in the turned image, mapped back to the source bitmap.
                int tx = x * turnedW / boxW;
                int ty = y * turnedH / boxH;
                int sx = rotate == 90 ? ty : rotate == 180 ? srcW - 1 - tx : rotate == 270 ? srcW - 1 - ty : tx;
                int sy = rotate == 90 ? srcH - 1 - tx : rotate == 180 ? srcH - 1 - ty : rotate == 270 ? tx : ty;
                page[py * width + px] = blend(page[py * width + px], src[sy * srcW + sx], threshold);
            }
        }
    }

    /**
     * The source pixel over the page pixel; with a threshold, black below it and white otherwise.
     */
    public static int blend(int under, int over, int threshold) {
        int a = over >>> 24;
        int r = (((over >> 16) & 0xFF) * a + ((under >> 16) & 0xFF) * (255 - a)) / 255;
        int g = (((over >> 8) & 0xFF) * a + ((under >> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((over & 0xFF) * a + (under & 0xFF) * (255 - a)) / 255;
        if (threshold >= 0) {
            int gray = (r * 299 + g * 587 + b * 114) / 1000;
            return gray < threshold ? 0xFF000000 : 0xFFFFFFFF;
        }
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public static NBCanvasImage toImage(int[] page, int width, int height, int orientation) {
        boolean turned = orientation == 90 || orientation == 270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        byte[] data = new byte[outW * outH * 4];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                // Clockwise turn: output (x, y) shows page pixel (sx, sy).
                int sx = orientation == 90 ? y : orientation == 180 ? width - 1 - x : orientation == 270 ? width - 1 - y : x;
                int sy = orientation == 90 ? height - 1 - x : orientation == 180 ? height - 1 - y : orientation == 270 ? x : y;
                int argb = page[sy * width + sx];
                int i = (y * outW + x) * 4;
                data[i] = (byte) (argb >>> 24);
                data[i + 1] = (byte) (argb >> 16);
                data[i + 2] = (byte) (argb >> 8);
                data[i + 3] = (byte) argb;
            }
        }
        return new NBCanvasImage(data, outW, outH);
    }
}
