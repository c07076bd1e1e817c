package com.melbebex.www.jcprintersdk;

/**
 * Models 256 to 258 (and the 256 series below protocol 2): ModelOneAdapter under the name JCPrinter uses.
 */
public class PrinterSupportM extends ModelOneAdapter {
    public PrinterSupportM(int i) {
        super(i);
    }
}
