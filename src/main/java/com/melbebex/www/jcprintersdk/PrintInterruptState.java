package com.melbebex.www.jcprintersdk;

/**
 * A job is interrupted, i.e. cancelled or paused (true), or sending (false); true lets the heartbeat run again (HeartbeatManager's switch).
 */
public class PrintInterruptState {

    private static volatile PrintInterruptState instance;

    private PrintInterruptState() {
    }

    public static PrintInterruptState getInstance() {
        if (instance == null) {
            synchronized (PrintInterruptState.class) {
                if (instance == null) {
                    instance = new PrintInterruptState();
                }
            }
        }
        return instance;
    }

    public void setInterrupted(boolean interrupted) {
        HeartbeatManager.getInstance().setEnabled(interrupted);
    }
}
