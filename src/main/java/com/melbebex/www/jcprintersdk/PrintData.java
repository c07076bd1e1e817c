package com.melbebex.www.jcprintersdk;

public class PrintData {
    /**
     * Starts as an empty array, not null, so a loop over pages before assignment runs zero times;
     * diffPages has no such default.
     */
    public LinePage[] pages = new LinePage[0];
    public LinePage[] diffPages;
    public boolean highDensity;
    public byte[] data;
    public int copyCount;
    public int width;
    public int height;
    public double widthMm;
    public double heightMm;
    public boolean autoCut;
    public int status = -1;
    public int rotation;
    public int printMode;

    public static class LinePage {
        public LineData[] lines;
        public int lineCount;
    }

    public static class LineData {
        public byte[] data;
        public int row = 0;
    }
}
