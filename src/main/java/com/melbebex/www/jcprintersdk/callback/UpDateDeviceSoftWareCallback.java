/*
 * Reports a firmware upgrade's progress and its end, successful or abnormal, to the app.
 */
package com.melbebex.www.jcprintersdk.callback;

/**
 * Firmware / main-board upgrade callback.
 */
public interface UpDateDeviceSoftWareCallback {

    /** Upgrade failed or was refused; code says why. */
    void onUpdateAbnormal(int code);

    /** Progress in percent, as text. */
    void onUpgradeProgress(String progress);

    void onUpgradeSuccess();
}
