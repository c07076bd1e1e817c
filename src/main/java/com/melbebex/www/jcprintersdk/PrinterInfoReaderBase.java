package com.melbebex.www.jcprintersdk;

/**
 * LegacyPrinterInfoGetter under the name its subclasses (PrinterInfoReader, PrinterInfoQuery2,
 * RfidPrinterInfoGetter) and PrinterSupportBase2 use.
 */
public class PrinterInfoReaderBase extends LegacyPrinterInfoGetter {
    public PrinterInfoReaderBase(int printerType) {
        super(printerType);
    }
}
