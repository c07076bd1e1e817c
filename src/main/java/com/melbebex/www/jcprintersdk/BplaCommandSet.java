package com.melbebex.www.jcprintersdk;

/**
 * The BPLA command set: BplCommandSet's lines, starting with A.
 */
public class BplaCommandSet extends BplCommandSet {
    public BplaCommandSet(PrinterConnection2 connection) {
        super(connection, "A");
    }

    public static BplaCommandSet getInstance(PrinterConnection2 connection) {
        return new BplaCommandSet(connection);
    }
}
