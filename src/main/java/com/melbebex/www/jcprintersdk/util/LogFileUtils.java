/*
 * Forwards debug, warning and error log lines to PrintLog.write at the matching android.util.Log
 * level; the third argument is always null, so callers only choose the level by method.
 */
package com.melbebex.www.jcprintersdk.util;

import android.util.Log;

import com.melbebex.www.jcprintersdk.PrintLog;

/**
 * (tag, message) log lines, handed on to PrintLog's writer.
 */
public class LogFileUtils {

    public static void d(String tag, Object message) {
        PrintLog.write(Log.DEBUG, tag, null, message);
    }

    public static void w(String tag, Object message) {
        PrintLog.write(Log.WARN, tag, null, message);
    }

    public static void e(String tag, Object message) {
        PrintLog.write(Log.ERROR, tag, null, message);
    }
}
