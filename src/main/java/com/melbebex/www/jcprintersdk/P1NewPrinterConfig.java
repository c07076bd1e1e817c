/*
 * Swaps in P1NewPrintTask for printer type 1 and otherwise behaves as P1PrinterConfig.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * Model 2560: the P1 parts of P1PrinterConfig, with the P1 new-instruction task (a protocol-1
 * task like every type-1 task of the configs) at type 1.
 */
public class P1NewPrinterConfig extends P1PrinterConfig {
    public P1NewPrinterConfig(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask getPrintTask() {
        // Type 2 and any other type still come from the parent's choice.
        return printerType == 1 ? P1NewPrintTask.getInstance() : super.getPrintTask();
    }
}
