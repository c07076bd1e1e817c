package com.melbebex.www.jcprintersdk;

/**
 * The BPLT command set: BplCommandSet's lines, starting with T.
 */
public class BpltCommandSet extends BplCommandSet {
    public BpltCommandSet(PrinterConnection2 connection) {
        super(connection, "T");
    }

    public static BpltCommandSet getInstance(PrinterConnection2 connection) {
        return new BpltCommandSet(connection);
    }
}
