package com.melbebex.www.jcprintersdk;

/**
 * Print and upgrade state as the print tasks and setters name it. Every setter moves the single
 * heartbeat switch of HeartbeatManager: true (idle, stopped, interrupted, finished...) lets the
 * heartbeat run again, false holds it while the link is in use.
 */
public class PrintStateManager {

    private static volatile PrintStateManager instance;

    private PrintStateManager() {
    }

    public static PrintStateManager getInstance() {
        if (instance == null) {
            synchronized (PrintStateManager.class) {
                if (instance == null) {
                    instance = new PrintStateManager();
                }
            }
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        HeartbeatManager.getInstance().setEnabled(enabled);
    }

    public void setBusy(boolean busy) {
        setEnabled(busy);
    }

    public void setIdle(boolean idle) {
        setEnabled(idle);
    }

    public void setStopped(boolean stopped) {
        setEnabled(stopped);
    }

    public void setInterrupted(boolean interrupted) {
        setEnabled(interrupted);
    }

    public void setHeartbeat(boolean heartbeat) {
        setEnabled(heartbeat);
    }

    public void setDeviceReady(boolean deviceReady) {
        setEnabled(deviceReady);
    }

    public void setUpgradeFinished(boolean finished) {
        setEnabled(finished);
    }

    public void setUpdateFinished(boolean finished) {
        setEnabled(finished);
    }

    public boolean getHeartbeat() {
        return HeartbeatManager.getInstance().isEnabled();
    }

    public boolean getHeartbeatStatus() {
        return getHeartbeat();
    }

    public boolean getDeviceReady() {
        return getHeartbeat();
    }
}
