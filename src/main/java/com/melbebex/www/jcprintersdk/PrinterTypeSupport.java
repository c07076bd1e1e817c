package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 根据打印机分类 的打印机支持
 *
 */
public class PrinterTypeSupport extends PrinterSupportBase2 {

    public PrinterTypeSupport(int printerType) {
        super(printerType);
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 selects P1PrintTask and type 2 selects P1NewPrintTask. Any other value falls back to
        // P1PrintTask. The info getter and setter are the same classes, whatever the type.
        if (printerType == 1) {
            return P1PrintTask.getInstance2();
        } else if (printerType == 2) {
            return P1NewPrintTask.getInstance();
        } else {
            return P1PrintTask.getInstance2();
        }
    }


    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterImpl(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new P1PrinterInfoSetter(printerType);
    }

}
