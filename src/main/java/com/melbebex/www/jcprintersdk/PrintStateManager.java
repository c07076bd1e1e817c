package com.melbebex.www.jcprintersdk;

/** HeartbeatManager under the print tasks' and setters' name: getInstance() and the setters are its. */
public class PrintStateManager extends HeartbeatManager {
}
