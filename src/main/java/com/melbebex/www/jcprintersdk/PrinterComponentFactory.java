/*
 * Builds the three printer components for one printerType value. The print task comes from
 * PrintTaskProvider, while each getInfoGetter or getInfoSetter call constructs a new object.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory extends AbstractPrinter2 {

    // Connection mode the config was built with (1 is WiFi), not a printer type
    public int printerType;

    public PrinterComponentFactory(int printerType){
        this.printerType = printerType;
    }

    /**
     * 1、创建打印任务
     * @return
     */
    @Override
    public PrintTask getPrintTask() {
        return PrintTaskProvider.get(printerType);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // A new getter per call, so callers do not share one instance.
        return new ProtocolV1InfoGetter(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpgradePrinterInfoSetter(printerType);
    }
}
