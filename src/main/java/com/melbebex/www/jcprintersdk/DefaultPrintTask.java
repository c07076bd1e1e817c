package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends NewB16PrintTask{

    public static volatile DefaultPrintTask instance3;

    /**
     * Lazily created shared instance; the inner null check stops two racing callers from each
     * creating one.
     */
    public static DefaultPrintTask getInstance3() {
        if (instance3 == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance3 == null) {
                    instance3 = new DefaultPrintTask();
                }
            }
        }
        return instance3;
    }
}
