/*
 * Supplies the parts of one printer model family from its printerType: a new query object and a
 * new setting object on each call, and a print task obtained from getInstance() on the class
 * chosen by type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/** @hide */
public class PrinterComponentFactory4 extends AbstractPrinter {
    public PrinterComponentFactory4(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
         // A new getter is built on each call with the current printerType, so a change to
         // printerType affects later calls.
         return new LegacyPrinterQuery(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingSetterV1(printerType);
    }

    @Override
    public PrintTask getPrintTask() {
        // printerType 1 gets Width384PrintTask and 2 and above get Printer384Model. 0 and
        // negative values fall through to SimplePrinterTask.
        if (printerType == 1) {
            return Width384PrintTask.getInstance();
        } else if (printerType >= 2) {
            return Printer384Model.getInstance();
        } else {
            return SimplePrinterTask.getInstance();
        }
    }
}
