package com.melbebex.www.jcprintersdk;

/**
 * Model 5120: the default model mapping of PrinterSupportBase2.
 */
public class PrinterSupportP extends PrinterSupportBase2 {
    public PrinterSupportP(int i) {
        super(i);
    }
}
