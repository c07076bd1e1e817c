package com.melbebex.www.jcprintersdk;

/**
 * The BPLC command set: BplCommandSet's lines, starting with C.
 */
public class BplcCommandSet extends BplCommandSet {
    public BplcCommandSet(PrinterConnection2 connection) {
        super(connection, "C");
    }

    public static BplcCommandSet getInstance(PrinterConnection2 connection) {
        return new BplcCommandSet(connection);
    }
}
