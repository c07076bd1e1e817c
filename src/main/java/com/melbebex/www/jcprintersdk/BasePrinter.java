/*
 * Both fields refer to the same objects as jobLock and auxLock, so synchronizing on either name of
 * a lock excludes the other.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Base of the SDK's own print tasks: BasePrintTask plus the members its subclasses use that it
 * does not hold. The subclasses name BasePrintTask's two locks waitProgressLock (jobLock) and
 * lock (auxLock).
 */
public abstract class BasePrinter extends BasePrintTask {

    public final Object waitProgressLock = jobLock;

    public final Object lock = auxLock;
}
