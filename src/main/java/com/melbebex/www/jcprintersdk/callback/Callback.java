package com.melbebex.www.jcprintersdk.callback;

/**
 * Connection callback of the app: connect, disconnect, firmware errors and heartbeat reports.
 */
public interface Callback {

    /** The printer at address is connected; connectMode is the connection kind (WiFi/Bluetooth). */
    void onConnectSuccess(String address, int connectMode);

    /** The connection is lost or closed. */
    void onDisConnect();

    /** Connected, but the printer reported a firmware fault. */
    void onFirmErrors();

    /** Heartbeat: battery level. */
    void onElectricityChange(int powerLevel);

    /** Heartbeat: cover state. */
    void onCoverStatus(int coverStatus);

    /** Heartbeat: paper state. */
    void onPaperStatus(int paperStatus);
}
