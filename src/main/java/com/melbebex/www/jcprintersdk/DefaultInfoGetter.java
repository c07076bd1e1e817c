/*
 * Wraps PrinterInfoGetterImpl with its protocol version fixed at 1 and adds no behaviour, so
 * callers can build it without passing any version.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Info getter of the 4864 series (PrinterFactory2, and WifiConfigQuery for WiFi): PrinterInfoGetterImpl
 * with every query enabled (its protocol version 0 turns the voice, anti-counterfeit and area code
 * queries off).
 */
public class DefaultInfoGetter extends PrinterInfoGetterImpl {
    public DefaultInfoGetter() {
        super(1);
    }
}
