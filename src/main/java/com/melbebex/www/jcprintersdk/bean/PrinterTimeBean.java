package com.melbebex.www.jcprintersdk.bean;

/**
 * The printer's clock; the getters hand out a default one.
 */
public class PrinterTimeBean {
}
