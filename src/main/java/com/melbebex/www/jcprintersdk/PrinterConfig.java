package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机配置类：根据打印机类型创建对应的打印任务与信息设置/获取实例。
 */
public class PrinterConfig extends PrinterFactoryBase {
    public PrinterConfig(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrintTask getPrintTask() {
        // The task comes from Width640PrintTask.getInstance(), whereas the info getter and setter
        // are built new on every call.
        return Width640PrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new WifiConfigQuery();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new DefaultInfoSetter();
    }
}
