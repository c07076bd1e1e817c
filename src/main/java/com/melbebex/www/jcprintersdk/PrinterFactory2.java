/*
 * Picks a print task by an integer device type: the task comes from a class's shared getInstance,
 * while the info getter and setter are new objects on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * @Description: 标签机工厂类
 */
public class PrinterFactory2 extends PrinterFactoryBase {

    public PrinterFactory2(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public PrintTask getPrintTask() {
        // Types above 2 get Width640PrintTask and 0 to 2 get MarginTaskImpl; both come from
        // getInstance.
        return this.deviceType > 2 ? Width640PrintTask.getInstance() : MarginTaskImpl.getInstance();
    }

    /**
     * A fresh getter on every call, unlike the shared print tasks.
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new DefaultInfoGetter();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new DefaultInfoSetter();
    }
}
