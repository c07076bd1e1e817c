/*
 * Chooses the print task, info getter and info setter for one printer type number: the task comes
 * from PrintTaskProvider for that type, while each getter or setter call builds a new object with
 * the type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactorySupport extends AbstractPrinter2 {

    /**
     * Set once by the constructor and passed to every factory method below.
     */
    public int printerType;

    public PrinterFactorySupport(int type) {
        super();
        printerType = type;
    }

    @Override
    public PrintTask getPrintTask() {
        return PrintTaskProvider.get(printerType);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new ProtocolV1InfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpgradePrinterInfoSetter(printerType);
    }
}
