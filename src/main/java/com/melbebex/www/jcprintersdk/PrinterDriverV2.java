package com.melbebex.www.jcprintersdk;

/**
 * Models 768 and 769: same parts as the other 768 series models of PrinterDriverV1Alt.
 */
public class PrinterDriverV2 extends PrinterComponentFactory4 {
    public PrinterDriverV2(int i) {
        super(i);
    }
}
