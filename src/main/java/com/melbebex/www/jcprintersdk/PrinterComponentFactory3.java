package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Overrides only the task, getter and setter. The task comes from PrintJob.getInstance(),
 * while a new getter and setter are built with printerModel on each call.
 */
public class PrinterComponentFactory3 extends PrinterComponentFactory2 {
    public PrinterComponentFactory3(int printerModel) {
        super(printerModel);
    }

    @Override
    public PrintTask getPrintTask() {
        return PrintJob.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl(printerModel);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl(printerModel);
    }
}
