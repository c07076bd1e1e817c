/*
 * Declares the commands that change a printer's settings. Each setter receives the value to write
 * plus the connection's OutputStream and InputStream, so one call can send the command and read
 * the printer's answer. It reports through an int result and, where one is given, a Callback. The
 * two firmware jobs instead return nothing and report through an UpDateDeviceSoftWareCallback.
 * Each job has a cancel method that takes no arguments, so it can reach the running job only
 * through state the implementing object keeps.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes printer settings and runs firmware upgrades over the connection's streams.
 */
public interface PrinterInfoSetter {

    /** Gives the printer a WiFi network (sent over Bluetooth). */
    int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * The getter with the matching name in PrinterInfoGetter reads this setting back, as it does
     * for speed, density, language, volume and auto shutdown time.
     */
    int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** version is the printer version that picks the command form. */
    int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** version is the printer version that picks the command form. */
    int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * The time comes as an int array whose length and field order the signature does not fix; like
     * the key and voice setters it takes no Callback.
     */
    int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream);

    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * Pairs a key number with a function number; getKeyFunction in PrinterInfoGetter reads the
     * setting back as a KeyFunctionBean.
     */
    int setKeyFunction(int key, int function, OutputStream outputStream, InputStream inputStream);

    int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback);

    int setBluetoothVoice(int status, OutputStream outputStream, InputStream inputStream);

    int setDeviceVoice(int status, OutputStream outputStream, InputStream inputStream);

    /** Firmware upgrade; progress and result go to the callback. */
    void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);

    /**
     * Takes no streams, so it cannot write to the connection given to setUpdateFirmwareRequest; it
     * can only reach that job through state held by the implementing object.
     */
    void cancelUpdateFirmwareRequest();

    /** Main-board upgrade; progress and result go to the callback. */
    void setMainControlPanelUpgrade(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);

    /**
     * Counterpart of setMainControlPanelUpgrade, shaped like cancelUpdateFirmwareRequest.
     */
    void cancelMainControlPanelUpgrade();
}
