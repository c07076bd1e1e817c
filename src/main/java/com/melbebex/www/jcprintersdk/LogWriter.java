package com.melbebex.www.jcprintersdk;

/**
 * Hands its (tag, method, message) lines on to PrintLog.
 */
public class LogWriter {

    public static void write(String tag, String method, Object message) {
        PrintLog.log(tag, method, message);
    }
}
