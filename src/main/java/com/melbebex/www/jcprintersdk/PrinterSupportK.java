package com.melbebex.www.jcprintersdk;

/**
 * Model 4608: same parts as model 4096 (JCPrinter.isRfidSupported groups 2816, 4096 and 4608 with the 768 series).
 */
public class PrinterSupportK extends VersionAwarePrinterSupport {
    public PrinterSupportK(int i) {
        super(i);
    }
}
