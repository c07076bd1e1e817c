package com.melbebex.www.jcprintersdk;

/**
 * PrintLog under another name; its log(tag, method, message) is PrintLog's.
 */
public class SdkLogger extends PrintLog {
}
