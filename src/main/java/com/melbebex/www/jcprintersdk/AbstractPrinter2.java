/*
 * Declares an abstract subtype of BasePrinterConfig that adds no members of its own.
 */
package com.melbebex.www.jcprintersdk;

public abstract class AbstractPrinter2 extends BasePrinterConfig {}
