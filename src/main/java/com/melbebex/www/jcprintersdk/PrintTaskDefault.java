/*
 * Adds only a lazily created shared instance to ProtocolV6PrinterTask. The volatile field lets
 * other threads see the finished object once it is assigned.
 */
package com.melbebex.www.jcprintersdk;

public class PrintTaskDefault extends ProtocolV6PrinterTask {
    public static volatile PrintTaskDefault instance;

    public static PrintTaskDefault getInstance() {
        if (instance == null) {
            synchronized (PrintTaskDefault.class) {
                if (instance == null) {
                    instance = new PrintTaskDefault();
                }
            }
        }
        return instance;
    }
}
