/*
 * Unlike B16PrinterConfig, selects by the inherited model field, not printerType. Model 1 gives
 * B32PrintTask, 2 gives B32V3PrintTask and any other value gives PixelMarginProfileA.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * B32 series, models 2049 to 2052 (B32PrintTask writes RFID on 2050 and 2052): 864 dots at 11.81
 * dots per mm.
 */
public class B32PrinterConfig extends DefaultPrinterConfig {
    public B32PrinterConfig(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask getPrintTask() {
        return model == 1 ? B32PrintTask.getInstance() : model == 2 ? B32V3PrintTask.getInstance() : PixelMarginProfileA.getInstance();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // The getter and the setter receive the same model value, and each call builds a new one.
        return new RfidPrinterInfoGetter(this.model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsImpl(this.model);
    }
}
