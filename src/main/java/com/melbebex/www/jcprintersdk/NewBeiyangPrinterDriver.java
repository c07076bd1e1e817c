/*
 * openPrinter opens the Bluetooth link and, only once it is open, builds the command set and print
 * task on it, stores the handle and reports the connection. closePrinter closes that handle.
 * setPrintMode and getPrintTask use what openPrinter built, so they need a successful open first.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.snbc.sdk.barcode.enumeration.InstructionType;

import java.io.IOException;

/**
 * Driver of the printers named T2.../BTP... (model 53249): a BluetoothSppLink and the
 * BPLT command set built on it by CommandSetHolder. getInfoSetter and getInfoGetter return null, as for
 * ZpPrinterDriver.
 */
public class NewBeiyangPrinterDriver extends PrinterFactoryBase {
    public final Callback callback;
    public BluetoothSppLink connectionHandle;
    public CommandSetHolder commandSet;
    public SimplePrintTask printTask;

    public NewBeiyangPrinterDriver(Application application, Callback callback) {
        this.callback = callback;
    }

    public boolean openPrinter(String address) {
        BluetoothSppLink connection = new BluetoothSppLink(address);
        // On failure nothing is built or stored, so fields from an earlier open stay as they were.
        if (!connection.open()) {
            return false;
        }
        CommandSetHolder.CommandSetBuilder builder = new CommandSetHolder.CommandSetBuilder();
        builder.setConnection(connection);
        builder.setInstructionType(InstructionType.BPLT);
        commandSet = builder.build();
        printTask = new SimplePrintTask(commandSet);
        connectionHandle = connection;
        if (callback != null) {
            callback.onConnectSuccess(address, 0);
        }
        return true;
    }

    public void closePrinter() {
        // Closing twice, or before any open, does nothing.
        if (connectionHandle == null) {
            return;
        }
        try {
            connectionHandle.close();
        } catch (IOException e) {
            PrintLog.warn("NewBeiyangPrinterDriver", "closePrinter", e);
        }
        // Cleared even when close failed, so a later closePrinter does not retry that link.
        connectionHandle = null;
    }

    /** Sends the print method (the mode as JCPrinter gives it); false if it could not be sent. */
    public boolean setPrintMode(int printMode) {
        try {
            // Only an IOException gives false; the mode value is passed on unchecked.
            commandSet.getLabelCommand().setPrintMethod(printMode);
            return true;
        } catch (IOException e) {
            return false;
        }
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
        // Null until openPrinter has succeeded.
        return printTask;
    }
}
