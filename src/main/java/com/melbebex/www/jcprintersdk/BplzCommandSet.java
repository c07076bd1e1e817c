/*
 * Fixes the line prefix to Z. getInstance builds a new set on every call rather than returning a
 * shared one.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The BPLZ command set: BplCommandSet's lines, starting with Z.
 */
public class BplzCommandSet extends BplCommandSet {
    public BplzCommandSet(BluetoothSppLink connection) {
        super(connection, "Z");
    }

    public static BplzCommandSet getInstance(BluetoothSppLink connection) {
        return new BplzCommandSet(connection);
    }
}
