package com.melbebex.www.jcprintersdk;

/**
 * Model 1025 (the 1024 series): the default model mapping of PrinterSupportBase2.
 */
public class ProtocolV0PrinterDriver extends PrinterSupportBase2 {
    public ProtocolV0PrinterDriver(int i) {
        super(i);
    }
}
