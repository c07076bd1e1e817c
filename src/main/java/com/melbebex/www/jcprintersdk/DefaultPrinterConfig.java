/*
 * Maps one number to a print task and a matching info getter and setter. The constructor stores
 * the number in the model, printerType and printerModel fields taken from PrinterFactoryBase,
 * getPrintTask chooses a task by model, and the getter and setter are built from model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Default model mapping; D101PrinterConfig and ModelTwoAdapter override all three methods.
 */
public class DefaultPrinterConfig extends PrinterFactoryBase {
    public DefaultPrinterConfig(int protocolVersion) {
        // The chained assignment gives all three fields one value; for example, 1 makes
        // getPrintTask return ClearCommandJob.
        this.model = this.printerType = this.printerModel = protocolVersion;
    }

    @Override
    public PrintTask getPrintTask() {
        // Model 1 uses ClearCommandJob, model 2 PixelMarginProfileB, and any other value
        // LabelPrintTask.
        return model == 1 ? ClearCommandJob.getInstance()
                : model == 2 ? PixelMarginProfileB.getInstance() : LabelPrintTask.getInstance();
    }

    /**
     * Getter and setter are new objects on every call.
     */
    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LegacyPrinterInfoGetter(this.model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl(this.model);
    }
}
