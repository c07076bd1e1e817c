package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * PrintLog under another name: debug, info, log, warn and error are PrintLog's. The short forms
 * are a and d (debug), c and i (info) and b (warn, used for failed calls).
 */
public class PrintLogger extends PrintLog {

    public static void a(String tag, String method, Object message) {
        write(Log.DEBUG, tag, method, message);
    }

    public static void b(String tag, String method, Object message) {
        write(Log.WARN, tag, method, message);
    }

    public static void c(String tag, String method, Object message) {
        write(Log.INFO, tag, method, message);
    }

    public static void d(String tag, String method, Object message) {
        write(Log.DEBUG, tag, method, message);
    }

    public static void i(String tag, String method, Object message) {
        write(Log.INFO, tag, method, message);
    }
}
