/*
 * Fixes the line prefix to E. getInstance builds a new set on every call rather than returning a
 * shared one.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The BPLE command set: BplCommandSet's lines, starting with E.
 */
public class BpleCommandSet extends BplCommandSet {
    public BpleCommandSet(BluetoothSppLink connection) {
        super(connection, "E");
    }

    public static BpleCommandSet getInstance(BluetoothSppLink connection) {
        return new BpleCommandSet(connection);
    }
}
