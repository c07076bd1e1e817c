package com.melbebex.www.jcprintersdk;

/**
 * A job is finished (true) or running (false); true lets the heartbeat run again (HeartbeatManager's switch).
 */
public class PrintFinishState {

    private static volatile PrintFinishState instance;

    private PrintFinishState() {
    }

    public static PrintFinishState getInstance() {
        if (instance == null) {
            synchronized (PrintFinishState.class) {
                if (instance == null) {
                    instance = new PrintFinishState();
                }
            }
        }
        return instance;
    }

    public void setFinished(boolean finished) {
        HeartbeatManager.getInstance().setEnabled(finished);
    }
}
