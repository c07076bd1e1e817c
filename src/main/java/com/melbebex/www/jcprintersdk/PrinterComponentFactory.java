package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory extends AbstractPrinter2 {

    // 打印机类型
    public int printerType;

    public PrinterComponentFactory(int printerType){
        this.printerType = printerType;
    }

    /**
     * 1、创建打印任务
     * @return
     */
    @Override
    public PrintTask createPrintTask() {
        // Each call resolves the task for printerType through the provider.
        return PrintTaskProvider.get(printerType);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return PrinterInfoGetterProvider.get(printerType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return PrinterInfoSetterProvider.get(printerType);
    }
}
