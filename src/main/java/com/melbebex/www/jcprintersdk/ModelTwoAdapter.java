/*
 * Adapts a printer config in which the inherited model value picks the print task. Info reads
 * always go to an RFID getter and writes to a label setter, both given the same model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ModelTwoAdapter extends DefaultPrinterConfig {
    public ModelTwoAdapter(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask getPrintTask() {

        // Model 1 uses DefaultPrintTask, model 2 B16PageTrimmer, and any other value
        // StreamPrintTask.
        return model == 1 ? DefaultPrintTask.getInstance() :
               model == 2 ? B16PageTrimmer.getInstance() : StreamPrintTask.getInstance();

    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Builds a new getter on each call, carrying the current model.
        return new RfidPrinterInfoGetter(this.model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LabelPrinterInfoSetter(this.model);
    }
}
