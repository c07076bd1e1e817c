package com.melbebex.www.jcprintersdk;

/**
 * The BPLE command set: BplCommandSet's lines, starting with E.
 */
public class BpleCommandSet extends BplCommandSet {
    public BpleCommandSet(PrinterConnection2 connection) {
        super(connection, "E");
    }

    public static BpleCommandSet getInstance(PrinterConnection2 connection) {
        return new BpleCommandSet(connection);
    }
}
