package com.melbebex.www.jcprintersdk;

/** HeartbeatManager under P1NewPrintTask's name: getInstance() and the setters are its. */
public class PrintInterruptState extends HeartbeatManager {
}
