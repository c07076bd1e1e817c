/*
 * Plain holder; nothing here checks that data's length matches width times height.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * A cropped page image: one byte per pixel (0xFF white, 0x00 black), width * height bytes.
 */
public class ImageParam {
    public int width;
    public int height;
    public byte[] data;
}
