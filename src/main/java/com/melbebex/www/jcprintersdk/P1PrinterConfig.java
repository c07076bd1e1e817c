/*
 * Chooses the print task, info getter and info setter for the P1 family from printerType, which
 * the constructor hands to DefaultPrinterConfig.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 根据打印机分类 的打印机支持
 *
 */
public class P1PrinterConfig extends DefaultPrinterConfig {

    public P1PrinterConfig(int printerType) {
        super(printerType);
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 gets P1PrintTask and type 2 Printer672. Any other value falls back to
        // P1PrintTask. The info getter and setter are the same whatever the type.
        if (printerType == 1) {
            return P1PrintTask.getInstance();
        } else if (printerType == 2) {
            return Printer672.getInstance();
        } else {
            return P1PrintTask.getInstance();
        }
    }


    @Override
    public PrinterInfoGetter getInfoGetter() {
        // A new getter on every call, built with the same printerType.
        return new PrinterInfoGetterImpl(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // Likewise a new setter per call; each caller keeps its own instance.
        return new P1PrinterInfoSetter(printerType);
    }

}
