package com.melbebex.www.jcprintersdk;

/**
 * Base of the SDK's own print tasks: BasePrintTask plus the members its subclasses use that it
 * does not hold.
 */
public abstract class BasePrinter extends BasePrintTask {
}
