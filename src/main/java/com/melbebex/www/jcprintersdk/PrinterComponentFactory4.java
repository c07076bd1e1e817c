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
    public PrinterInfoGetter createPrinterInfoGetter() {
         return new LegacyPrinterQuery(printerType);
    }

    @Override
    public PrinterInfoSetter createPrinterInfoSetter() {
        return new DefaultPrinterInfoSetter(printerType);
    }

    @Override
    public PrintTask createPrintTask() {
        // printerType 1 gets Width384PrintTask and 2 and above get LegacyPrintTaskFactory. 0 and
        // negative values fall through to SimplePrinterTask.
        if (printerType == 1) {
            return Width384PrintTask.getInstance();
        } else if (printerType >= 2) {
            return LegacyPrintTaskFactory.getInstance();
        } else {
            return SimplePrinterTask.getInstance();
        }
    }
}
