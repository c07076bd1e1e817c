package com.melbebex.www.jcprintersdk;

/**
 * Models 771 and 776 (and the 768 series below protocol 2): PrinterComponentFactory4 under the name JCPrinter uses.
 */
public class PrinterDriverV1Alt extends PrinterComponentFactory4 {
    public PrinterDriverV1Alt(int i) {
        super(i);
    }
}
