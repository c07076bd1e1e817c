/*
 * Holds three public ints that are read and replaced directly. Nothing resets them to -1 after
 * construction, so a fresh instance is the only reset.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * The last heartbeat reply's cover, battery and paper state (PrinterConstants.heartStatus); -1
 * until the first reply, so that reply is reported in full. JCPrinter gives each heartbeat task
 * a fresh one.
 */
public class HeartStatus {
    public int coverStatus = -1;
    public int powerLevel = -1;
    public int paperStatus = -1;
}
