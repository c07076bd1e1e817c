/*
 * Subclasses supply the three objects for each model. getQueueMode derives the feeding style from
 * the class of the task alone, so a subclass changes it only through what getPrintTask returns.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver config that JCPrinter.createConnection picks for a printer model code. It hands out the
 * model's print task, info getter and info setter.
 */
public abstract class BasePrinterConfig {
    /**
     * Protocol version or connection mode the config was built with.
     */
    public int printerType;

    public abstract PrintTask getPrintTask();

    public abstract PrinterInfoGetter getInfoGetter();

    public abstract PrinterInfoSetter getInfoSetter();

    /**
     * How JCPrinter.startJob feeds pages to the task: 2 through the task's data callback
     * (PrintQueue.waitDataCommitNew, which needs a PrinterTask), 0 through the polling loop.
     */
    public int getQueueMode() {
        // Calls getPrintTask each time. A null task is not a PrinterTask, so it yields 0.
        return getPrintTask() instanceof PrinterTask ? 2 : 0;
    }
}
