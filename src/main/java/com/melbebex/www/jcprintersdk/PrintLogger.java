package com.melbebex.www.jcprintersdk;

/**
 * PrintLog under another name: debug, info, log, warn and error are PrintLog's.
 */
public class PrintLogger extends PrintLog {
}
