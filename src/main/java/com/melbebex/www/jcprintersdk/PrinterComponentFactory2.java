/*
 * Supplies a printer configuration whose print task is the shared DefaultPrintTask and whose info
 * getter and info setter are created anew on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Discription: PrinterComponentFactory2
 */
public class PrinterComponentFactory2 extends DefaultPrinterConfig {

    public PrinterComponentFactory2(int printerModel) {
        super(printerModel);
    }

    @Override
    public PrintTask getPrintTask() {
        return DefaultPrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Built with the model number given to the constructor.
        return new PrinterVolumeLevelQuery(printerModel);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new DefaultInfoSetter();
    }

}
