/*
 * Adapts a zpBluetoothPrinter to the PrinterFactoryBase driver shape. The constructor builds the
 * printer and a ZpPrintTask that shares it. Open, close, state and darkness calls go straight to
 * that printer. The info getter and setter are null, so callers must check them before use.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class ZpPrinterDriver extends PrinterFactoryBase {
    public zpBluetoothPrinter printer;
    public PrintTask printTask;
    public Context context;

    public ZpPrinterDriver(Context context) {
        // A null context is only logged. Construction continues and passes it to ZpPrintTask.
        if (context == null) {
            PrintLogger.warn("c0", "constructor", "context is null!");
        }
        this.context = context;
        initPrinter();
    }

    /**
     * Replaces the printer and printTask together, so the task always drives the current printer
     * object.
     */
    public final void initPrinter() {
        printer = new zpBluetoothPrinter(null);
        printTask = new ZpPrintTask(printer, this.context);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return null;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    public boolean openPrinter(String addr) {
        // Opens synchronously by address and returns the boolean from openPrinterSync unchanged.
        return printer.openPrinterSync(addr);
    }

    public void close() {
        // 状态 3 表示已连接
        if (getPrinterState() == zpBluetoothPrinter.STATE_CONNECTED) {
            printer.close();
        }
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

    // 设置浓度
    public void setDarkness(int nDarknessVal) {
        // The value is clamped to the range 1 to 5 before sending, so 7 becomes 5 and 0 becomes 1.
        if (nDarknessVal > 5) {
            nDarknessVal = 5;
        }
        if (nDarknessVal < 1) {
            nDarknessVal = 1;
        }
        getPrinterInterface().settingblackness(nDarknessVal);
    }

    public int getPrinterState() {
        return printer.getPrintersState();
    }
}
