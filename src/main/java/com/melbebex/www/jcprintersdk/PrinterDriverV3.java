package com.melbebex.www.jcprintersdk;

/**
 * Model 770, built with the connection mode like 772 and 774: the parts of PrinterComponentFactory.
 */
public class PrinterDriverV3 extends PrinterComponentFactory {
    public PrinterDriverV3(int mode) {
        super(mode);
    }
}
