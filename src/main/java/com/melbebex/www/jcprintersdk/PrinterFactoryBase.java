/*
 * Adds three int fields to BasePrinterConfig; ProtocolV4PrinterConfig's constructor stores its
 * protocol version in model.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Base of the configs that keep the value they were built with under model, deviceType or
 * printerModel.
 */
public abstract class PrinterFactoryBase extends BasePrinterConfig {
    public int model;
    public int deviceType;
    public int printerModel;
}
