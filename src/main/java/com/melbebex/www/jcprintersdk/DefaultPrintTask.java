/*
 * Reuses all of NewB16PrintTask's printing behaviour unchanged and adds only one lazily created
 * instance shared through double-checked getInstance.
 */
package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends NewB16PrintTask{

    public static volatile DefaultPrintTask instance;

    public static DefaultPrintTask getInstance() {
        if (instance == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance == null) {
                    instance = new DefaultPrintTask();
                }
            }
        }
        return instance;
    }
}
