/*
 * Hands out single-thread executors, whose tasks run one at a time in submission order from an
 * unbounded queue.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread executors. The no-argument form is one pool shared by the whole SDK (the
 * heartbeat runs on it); the named form makes a fresh pool per call, which its caller shuts down.
 * Their threads are daemons, so an idle pool does not keep the process alive.
 */
public class ThreadUtil {

    /**
     * Volatile, so a thread that reads it outside the lock sees a fully built pool once another
     * thread has stored it.
     */
    private static volatile ExecutorService singleThreadPool;

    public static ExecutorService getSingleThreadPool() {
        // Double-checked locking: the unlocked test skips the lock after the first call, and the
        // locked retest stops two racing first callers from each building a pool.
        if (singleThreadPool == null) {
            synchronized (ThreadUtil.class) {
                if (singleThreadPool == null) {
                    singleThreadPool = getSingleThreadPool("SingleThreadPool");
                }
            }
        }
        return singleThreadPool;
    }

    public static ThreadPoolExecutor getSingleThreadPool(final String name) {
        // Core and maximum size are both 1 and the LinkedBlockingQueue has no bound, so a submit
        // is never refused for lack of room and waits behind the running task; with core threads
        // not timing out, keep-alive 0 has no effect.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread this factory makes gets the same name that was passed in.
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
