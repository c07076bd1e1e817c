/*
 * Fixes the line prefix to A. getInstance builds a new set on every call rather than returning a
 * shared one.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The BPLA command set: BplCommandSet's lines, starting with A.
 */
public class BplaCommandSet extends BplCommandSet {
    public BplaCommandSet(BluetoothSppLink connection) {
        super(connection, "A");
    }

    public static BplaCommandSet getInstance(BluetoothSppLink connection) {
        return new BplaCommandSet(connection);
    }
}
