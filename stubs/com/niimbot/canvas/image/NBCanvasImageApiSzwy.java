/*
 * Stand-in for the label renderer's drawing-board API (com.niimbot.canvas.image.NBCanvasImageApiSzwy):
 * collects one label and writes it as the label JSON that NBCanvasImageApi.nPrintDrawMargin renders:
 * {"width": mm, "height": mm, "elements": [{"type": "image", "imageData": base64 image, "x", "y", "width", "height": mm}]}.
 */
package com.niimbot.canvas.image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBCanvasImageApiSzwy {

    public static JSONObject board;

    public static void InitDrawingBoard(float widthMm, float heightMm, int orientation, String[] fontPaths) {
        try {
            board = new JSONObject().put("width", widthMm).put("height", heightMm).put("elements", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void DrawLableImage(String imageBase64, float x, float y, float width, float height, int rotate,
                                      int imageProcessing, int threshold) {
        try {
            board.getJSONArray("elements").put(new JSONObject().put("type", "image").put("imageData", imageBase64)
                    .put("x", x).put("y", y).put("width", width).put("height", height));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] GenerateLableJson() {
        return board.toString().getBytes();
    }
}
