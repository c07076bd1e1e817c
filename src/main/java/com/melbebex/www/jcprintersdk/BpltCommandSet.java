/*
 * Fixes the line prefix to T. getInstance builds a new set on every call rather than returning a
 * shared one.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The BPLT command set: BplCommandSet's lines, starting with T.
 */
public class BpltCommandSet extends BplCommandSet {
    public BpltCommandSet(BluetoothSppLink connection) {
        super(connection, "T");
    }

    public static BpltCommandSet getInstance(BluetoothSppLink connection) {
        return new BpltCommandSet(connection);
    }
}
