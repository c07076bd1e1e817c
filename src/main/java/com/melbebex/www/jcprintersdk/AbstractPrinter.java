package com.melbebex.www.jcprintersdk;

/**
 * 打印机抽象类
 */
public abstract class AbstractPrinter extends BasePrinterConfig {
}
