package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Overrides only the task, getter and setter. The task comes from PrintTaskImpl.getInstance(),
 * while a new getter and setter are built with printerModel on each call.
 */
public class PrinterComponentFactory3 extends PrinterComponentFactory2 {
    public PrinterComponentFactory3(int printerModel) {
        super(printerModel);
    }

    @Override
    public PrintTask createPrintTask() {
        return PrintTaskImpl.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl2(printerModel);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterInfoSetterImpl2(printerModel);
    }
}
