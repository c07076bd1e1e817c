/*
 * Plain holder with two public ints, both 0 until set.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * The paper query's answer: state 0 when the printer answered (-1 when not connected), and the
 * gap between labels in pixels.
 */
public class PaperInfo {
    public int state;
    public int gapHeightPixel;
}
