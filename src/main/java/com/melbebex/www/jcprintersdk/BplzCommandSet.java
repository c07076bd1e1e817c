package com.melbebex.www.jcprintersdk;

/**
 * The BPLZ command set: BplCommandSet's lines, starting with Z.
 */
public class BplzCommandSet extends BplCommandSet {
    public BplzCommandSet(PrinterConnection2 connection) {
        super(connection, "Z");
    }

    public static BplzCommandSet getInstance(PrinterConnection2 connection) {
        return new BplzCommandSet(connection);
    }
}
