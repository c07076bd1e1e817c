/*
 * Stand-in for the label renderer (com.niimbot.canvas.image.NBCanvasImageApi): not a rebuild, a plain
 * renderer of the label JSON written by NBCanvasImageApiSzwy: a white label of the label's size with its
 * image elements drawn (scaled to their box, nearest pixel), turned by the orientation.
 */
package com.niimbot.canvas.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class NBCanvasImageApi {

    /**
     * Renders the label at dotsPerMmX x dotsPerMmY, turned clockwise by orientation (0, 90, 180, 270);
     * mirror, offsets and colors are not drawn, margins the caller blanks. Null when the JSON is not a label.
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
            for (int index = 0; elements != null && index < elements.length(); index++) {
                JSONObject element = elements.getJSONObject(index);
                if ("image".equals(element.optString("type"))) {
                    drawImage(page, width, height, element, dotsPerMmX, dotsPerMmY);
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

    /**
     * The element's image scaled into its box; pixels at least half transparent are left white.
     */
    public static void drawImage(int[] page, int width, int height, JSONObject element, float dotsPerMmX, float dotsPerMmY) throws Exception {
        byte[] bytes = Base64.decode(element.getString("imageData"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return;
        }
        int left = (int) Math.round(element.getDouble("x") * dotsPerMmX);
        int top = (int) Math.round(element.getDouble("y") * dotsPerMmY);
        int boxW = toPix(element.getDouble("width"), dotsPerMmX);
        int boxH = toPix(element.getDouble("height"), dotsPerMmY);
        for (int y = Math.max(0, -top); y < boxH && top + y < height; y++) {
            for (int x = Math.max(0, -left); x < boxW && left + x < width; x++) {
                int argb = bitmap.getPixel(x * bitmap.getWidth() / boxW, y * bitmap.getHeight() / boxH);
                if (argb >>> 24 >= 0x80) {
                    page[(top + y) * width + left + x] = argb | 0xFF000000;
                }
            }
        }
    }

    public static NBCanvasImage toImage(int[] page, int width, int height, int orientation) {
        boolean turned = orientation == 90 || orientation == 270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        byte[] data = new byte[outW * outH * 4];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                // Clockwise turn: output (x, y) shows page pixel (sourceX, sourceY).
                int sourceX = orientation == 90 ? y : orientation == 180 ? width - 1 - x : orientation == 270 ? width - 1 - y : x;
                int sourceY = orientation == 90 ? height - 1 - x : orientation == 180 ? height - 1 - y : orientation == 270 ? x : y;
                int argb = page[sourceY * width + sourceX];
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
