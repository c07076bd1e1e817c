package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * Model 2560: the 672-dot head at 11.81 dots per mm. Getter and setter are the default ones of
 * PrinterSupportBase2.
 */
public class PrinterSupportR extends PrinterSupportBase2 {
    public PrinterSupportR(int i) {
        super(i);
    }

    @Override
    public PrintTask getPrintTask() {
        return Printer672.getInstance();
    }
}
