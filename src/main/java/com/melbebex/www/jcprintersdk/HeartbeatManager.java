/*
 * Holds one process-wide pair of flags. enabled gates HeartBeatTask's use of the link and starts
 * true; ready records whether its last exchange succeeded and starts false. getInstance creates
 * the single instance lazily with double-checked locking, which relies on the volatile field. All
 * the other setters and getters are aliases of enabled.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The one switch that lets the heartbeat use the link (off while a job or another exchange
 * talks to the printer), and whether the heartbeat's last exchange got a valid reply.
 */
public class HeartbeatManager {

    private static volatile HeartbeatManager instance;

    /**
     * Volatile so the heartbeat loop sees a change made on another thread at its next check.
     */
    private volatile boolean enabled = true;
    private volatile boolean ready;

    /**
     * Package-private rather than private so PrintStateManager, PrintFinishState and
     * PrintInterruptState can extend it; getInstance still returns a plain HeartbeatManager.
     */
    HeartbeatManager() {
    }

    public static HeartbeatManager getInstance() {
        if (instance == null) {
            synchronized (HeartbeatManager.class) {
                if (instance == null) {
                    instance = new HeartbeatManager();
                }
            }
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return true while the heartbeat's last exchange was answered
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    // The same switch under the names of JCPrinter, the print tasks and the setters (reached through
    // PrintStateManager, PrintFinishState and PrintInterruptState): true lets the heartbeat run again.

    public void setBusy(boolean on) {
        setEnabled(on);
    }

    public void setIdle(boolean on) {
        setEnabled(on);
    }

    public void setStopped(boolean on) {
        setEnabled(on);
    }

    public void setInterrupted(boolean on) {
        setEnabled(on);
    }

    public void setFinished(boolean on) {
        setEnabled(on);
    }

    public void setHeartbeat(boolean on) {
        setEnabled(on);
    }

    public void setDeviceReady(boolean on) {
        setEnabled(on);
    }

    public void setUpgradeFinished(boolean on) {
        setEnabled(on);
    }

    public void setUpdateFinished(boolean on) {
        setEnabled(on);
    }

    /**
     * These report enabled, not ready: true means the heartbeat may use the link, not that the
     * printer answered.
     */
    public boolean getHeartbeat() {
        return enabled;
    }

    public boolean getHeartbeatStatus() {
        return enabled;
    }

    public boolean getDeviceReady() {
        return enabled;
    }
}
