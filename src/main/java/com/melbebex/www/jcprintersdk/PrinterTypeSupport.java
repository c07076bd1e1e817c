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
        // Type 1 selects factory A and type 2 selects factory B. Any other value falls back to
        // factory A. The info getter and setter always use the A classes, whatever the type.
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
        return new PrinterInfoGetterImpl(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new P1PrinterInfoSetter(printerType);
    }

}
