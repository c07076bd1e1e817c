/*
 * Carries the page-size values that one DataSend.sendPageSize call packs into a CMD_PAGE_SIZE
 * payload. Height, width and number go out as two bytes each, slicer as the margin byte, the two
 * booleans folded into one flags byte, then printMode and sizeMode as one byte each.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * The page-size request of the protocol-6 tasks: page rows and width, copy count, slicer value
 * (sent as 0), whether to cut, print mode, whether the whole page follows, and the size mode of
 * a diff page (0 for a whole page).
 */
public class SendPageSizeBean {
    /**
     * Only the low 16 bits are sent; for example, 70000 goes out as 4464.
     */
    public int height;
    public int width;
    public int number;
    public int slicer;
    public boolean cutEnabled;
    public int printMode;
    public boolean fullPageMode;
    public int sizeMode;

    public SendPageSizeBean(int height, int width, int number, int slicer, boolean cutEnabled, int printMode, boolean fullPageMode, int sizeMode) {
        this.height = height;
        this.width = width;
        this.number = number;
        this.slicer = slicer;
        this.cutEnabled = cutEnabled;
        this.printMode = printMode;
        this.fullPageMode = fullPageMode;
        this.sizeMode = sizeMode;
    }
}
