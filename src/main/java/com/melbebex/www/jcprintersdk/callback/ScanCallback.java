package com.melbebex.www.jcprintersdk.callback;

/**
 * Result of a WiFi printer search.
 */
public interface ScanCallback {

    /** A printer answered the search. */
    void onPrinterFound(String printerName, String ipAddress);

    /** The search time is over. */
    void onScanFinish();
}
