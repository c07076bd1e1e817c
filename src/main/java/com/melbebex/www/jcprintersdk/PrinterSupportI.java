package com.melbebex.www.jcprintersdk;

/**
 * Model 4096: same parts as the 4096 series, which JCPrinter serves with VersionAwarePrinterSupport.
 */
public class PrinterSupportI extends VersionAwarePrinterSupport {
    public PrinterSupportI(int i) {
        super(i);
    }
}
