/*
 * Picks the print task and the info getter and setter for D101 printers from one number: the
 * constructor hands it to DefaultPrinterConfig, which stores it in model, and each method below
 * chooses or builds its object from model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class D101PrinterConfig extends DefaultPrinterConfig {
    public D101PrinterConfig(int protocolVersion) {
        // The same number becomes model, printerType and printerModel in DefaultPrinterConfig, so
        // passing 2 here makes getPrintTask return Width192PrintTask.
        super(protocolVersion);
    }

    @Override
    public PrintTask getPrintTask() {
        // Model 1 uses PageSizeTaskImpl, model 2 Width192PrintTask, and any other value
        // BasePageTaskImpl.
        return model == 1 ? PageSizeTaskImpl.getInstance() : model == 2 ? Width192PrintTask.getInstance() : BasePageTaskImpl.getInstance();
    }

    /**
     * Getter and setter are new objects on every call, not cached.
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new D101PrinterInfoGetter(this.model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // The setter is a D101FirmwareUpdater built from the same model the getter receives.
        return new D101FirmwareUpdater(this.model);
    }
}
