/*
 * Reports whether WiFi is switched on by asking the application context's WifiManager; if the
 * service is missing, WiFi counts as off instead of raising an error.
 */
package com.melbebex.www.jcprintersdk.util;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi state of the device.
 */
public class WifiSupport {

    /** True when the device's WiFi is switched on. */
    public static boolean isOpenWifi(Application application) {
        WifiManager wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
