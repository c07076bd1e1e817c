/*
 * Builds the print, info-reading and setting implementations for the integer printer type given at
 * construction.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机工厂
 */

public class PrinterProductFactory extends BasePrinterConfig {
    public int printerType;

    public PrinterProductFactory(int printerType) {
        this.printerType = printerType;
    }

    /**
     * 获取打印机打印逻辑
     */
    @Override
    public PrintTask getPrintTask() {
        PrintTask printTask;

        // Types 1 and 2 select their own singletons; any other value, including 0 or a negative
        // one, falls through to LabelPrintTask.
        if (printerType == 1) {
            printTask = ClearCommandJob.getInstance();
        } else if (printerType == 2) {
            printTask = PixelMarginProfileB.getInstance();
        } else {
            printTask = LabelPrintTask.getInstance();
        }

        return printTask;
    }

    /**
     * 获取打印机信息读取逻辑
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Unlike the print task, a new instance is created on every call.
        return new PrinterInfoGetterImpl(printerType);
    }

    /**
     * 获取打印机设置逻辑
     */
    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSetterImpl(printerType);
    }
}
