package com.melbebex.www.jcprintersdk;

/** HeartbeatManager under B21WiFiPrinter's name: getInstance() and the setters are its. */
public class PrintFinishState extends HeartbeatManager {
}
