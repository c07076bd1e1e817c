/*
 * Every level method funnels into write, which turns the message into text and passes it to
 * android.util.Log.println at the matching priority. log writes at VERBOSE; debug, info, warn and
 * error write at their own levels.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * The SDK's one log writer, over android.util.Log. Callers pass (tag, method, message); the
 * message may be any object, and a Throwable is written with its stack trace. PrintLogger and
 * SdkLogger are this class under other names; util.LogFileUtils hands on to write.
 */
public class PrintLog {

    public static void write(int priority, String tag, String method, Object message) {
        // A null message prints as "null"; other objects use their toString.
        String text = message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message);
        // With method "close" and text "failed" the line is "close: failed"; a null method writes
        // the text alone.
        Log.println(priority, tag, method == null ? text : method + ": " + text);
    }

    public static void log(String tag, String method, Object message) {
        write(Log.VERBOSE, tag, method, message);
    }

    public static void debug(String tag, String method, Object message) {
        write(Log.DEBUG, tag, method, message);
    }

    public static void info(String tag, String method, Object message) {
        write(Log.INFO, tag, method, message);
    }

    public static void warn(String tag, String method, Object message) {
        write(Log.WARN, tag, method, message);
    }

    public static void error(String tag, String method, Object message) {
        write(Log.ERROR, tag, method, message);
    }
}
