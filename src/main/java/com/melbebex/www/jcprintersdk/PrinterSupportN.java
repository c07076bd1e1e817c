package com.melbebex.www.jcprintersdk;

/**
 * Models 260 and 262 (and the 256 series from protocol 2): same parts as the 256 series' PrinterSupportM.
 */
public class PrinterSupportN extends ModelOneAdapter {
    public PrinterSupportN(int i) {
        super(i);
    }
}
