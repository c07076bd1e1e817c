/*
 * The LPAPI object and its LpapiPrintTask are created once in the constructor and returned as they
 * are by getDevice and getPrintTask, so every caller shares one LPAPI instance and one task. Only
 * the app callback can be swapped after construction.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver of the printers that JCPrinter opens through LPAPI (model 99). LPAPI's state changes go
 * to the app's Callback (unless setCallback(null) removed it) and its page results to
 * LpapiPrintTask. getInfoSetter and getInfoGetter return null, as for ZpPrinterDriver.
 */
public class DetongPrinterDriver extends PrinterFactoryBase {
    /**
     * Not final, and read afresh on each state change, so setCallback affects later events without
     * rebuilding LPAPI.
     */
    public Callback callback;
    public final LPAPI lpapi;
    public final LpapiPrintTask printTask;

    public DetongPrinterDriver(Callback callback) {
        this.callback = callback;
        // The anonymous callback reaches printTask through the enclosing instance only when it is
        // called, because printTask is assigned after LPAPI is constructed.
        lpapi = new LPAPI(new LPAPI.Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                // Copied to a local once, so the null check and the calls below use the same
                // reference even if setCallback runs meanwhile.
                Callback appCallback = DetongPrinterDriver.this.callback;
                if (appCallback == null) {
                    return;
                }
                // Only Connected and Disconnected are forwarded and any other state is dropped; a
                // connect is always reported with 0 as the second argument.
                if (state == IDzPrinter.PrinterState.Connected) {
                    appCallback.onConnectSuccess(address.macAddress, 0);
                } else if (state == IDzPrinter.PrinterState.Disconnected) {
                    appCallback.onDisConnect();
                }
            }

            @Override
            public void onPrintSuccess() {
                printTask.onPrintSuccess();
            }

            @Override
            public void onPrintFailed(Object reason) {
                printTask.handleException(reason);
            }
        });
        printTask = new LpapiPrintTask(lpapi);
    }

    /**
     * Returns the LPAPI instance typed as IDzPrinter, for callers that need the device itself.
     */
    public IDzPrinter getDevice() {
        return lpapi;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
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
}
