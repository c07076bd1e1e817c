/*
 * Keeps the type it was built with in printerType. That value chooses the print task and is also
 * passed to the PrinterInfoReader and FirmwareUpdater it creates, so all three follow the same
 * type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 按打印机类型创建打印任务及信息读写对象
 */
public class B16PrinterConfig extends DefaultPrinterConfig {

    public B16PrinterConfig(int printerType) { super(printerType); }

    @Override
    public PrintTask getPrintTask() {
        // Type 1 and type 2 get their own tasks. Any other type falls back to B16PrintTask. Tasks
        // are shared singletons, but getter and setter objects are new on every call.
        if(this.printerType == 1){
            return NewB16PrintTask.getInstance();
        }else if(this.printerType == 2){
            return B16PageTrimmer.getInstance();
        }
        return B16PrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Built with the same printerType that chose the task in getPrintTask.
        return new PrinterInfoReader(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpdater(printerType);
    }
}
