package com.melbebex.www.jcprintersdk;

/**
 * Models 272 to 274: ModelTwoAdapter under the name JCPrinter uses.
 */
public class PrinterSupportO extends ModelTwoAdapter {
    public PrinterSupportO(int i) {
        super(i);
    }
}
