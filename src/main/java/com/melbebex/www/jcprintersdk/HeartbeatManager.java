package com.melbebex.www.jcprintersdk;

/**
 * 心跳管理: the one switch that lets the heartbeat use the link (turned off while a job or another
 * exchange talks to the printer; PrintStateManager, PrintFinishState and PrintInterruptState set
 * it under their callers' names), and whether the heartbeat's last exchange got a valid reply.
 */
public class HeartbeatManager {

    private static volatile HeartbeatManager instance;

    private volatile boolean enabled = true;
    private volatile boolean ready;

    private HeartbeatManager() {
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

    /**
     * The same switch under JCPrinter's name: true lets the heartbeat send again.
     */
    public void setBusy(boolean busy) {
        setEnabled(busy);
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
}
