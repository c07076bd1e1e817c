/*
 * Returns whatever getInstance gives for the chosen class; every mode except 1, including 0, gets
 * Printer384.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * Print task of the 768 series configs built with the connection mode (PrinterComponentFactory,
 * PrinterFactorySupport): mode 1 (WiFi) gets B21WiFiPrinter, any other mode the 384-dot
 * Printer384.
 */
public class PrintTaskProvider {
    public static PrintTask get(int mode) {
        return mode == 1 ? B21WiFiPrinter.getInstance() : Printer384.getInstance();
    }
}
