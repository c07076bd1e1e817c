package com.melbebex.www.jcprintersdk;

public class PrintData {
    /**
     * Starts as an empty array, not null, so a loop over pages before assignment runs zero times;
     * pageSegments has no such default.
     */
    public PageLine[] pages = new PageLine[0];
    public PageLine[] pageSegments;
    public boolean highDensity;
    public byte[] bitmapData;
    public int copyCount;
    public int widthDots;
    public int heightDots;
    public double widthMm;
    public double heightMm;
    public boolean autoCut;
    public int pageIndex = -1;

    public static class PageLine {
        public LineData[] segments;
        public int segmentCount;
    }

    public static class LineData {
        public byte[] bytes;
        public int offset = 0;
    }
}
