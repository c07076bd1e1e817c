/*
 * Chooses the task by the inherited model field: 1 gives B3SPrintTask, 2 gives LabelPrintSettings,
 * and any other value gives BitmapPrintTask.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * Model 2304: the B3S tasks, 576 dots at 8 dots per mm with a 6 mm margin at type 2. Getter and
 * setter are the default ones of DefaultPrinterConfig.
 */
public class B3SPrinterConfig extends DefaultPrinterConfig {
    public B3SPrinterConfig(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask getPrintTask() {
        return model == 1 ? B3SPrintTask.getInstance() : model == 2 ? LabelPrintSettings.getInstance() : BitmapPrintTask.getInstance();
    }
}
