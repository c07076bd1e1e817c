/*
 * Fixes the line prefix to C. getInstance builds a new set on every call rather than returning a
 * shared one.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The BPLC command set: BplCommandSet's lines, starting with C.
 */
public class BplcCommandSet extends BplCommandSet {
    public BplcCommandSet(BluetoothSppLink connection) {
        super(connection, "C");
    }

    public static BplcCommandSet getInstance(BluetoothSppLink connection) {
        return new BplcCommandSet(connection);
    }
}
