/*
 * Stand-in for the label renderer's result (com.niimbot.canvas.image.NBCanvasImage): a rendered
 * label as 4 bytes per pixel (A, R, G, B), row by row, width x height pixels.
 */
package com.niimbot.canvas.image;

public class NBCanvasImage {
    public byte[] data;
    public int width;
    public int height;

    public NBCanvasImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
