/*
 * Implements printer setting commands over a stream pair. Most setters send their command through
 * a matching DataSend setter with false as the last argument and return its int result. Print mode
 * and Bluetooth network configuration are answered locally and write nothing to the streams. All
 * other setter behaviour comes from FirmwareUpgradePrinterInfoSetter, which receives the version
 * given to the constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterSettingSetterV1 extends FirmwareUpgradePrinterInfoSetter {
    public PrinterSettingSetterV1(int version) {
        super(version);
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream sendPort, InputStream receivePort, Callback printerDensityCallback) {
        // version is not used.
        return DataSend.printerDensitySetterInstructionSend(density, sendPort, receivePort, printerDensityCallback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream sendPort, InputStream receivePort, Callback printerSpeedCallback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, sendPort, receivePort, printerSpeedCallback, false);
    }

    @Override
    public int setPrinterReset(OutputStream sendPort, InputStream receivePort, Callback printerResetCallback) {
        return DataSend.printerResetSetterInstructionSend(sendPort, receivePort, printerResetCallback, false);
    }

    @Override
    public int setPositioningCalibration(int key, OutputStream sendPort, InputStream receivePort, Callback labelPositionCalibrationCallback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(key, sendPort, receivePort, labelPositionCalibrationCallback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int timeSnumber, OutputStream sendPort, InputStream receivePort, Callback printerAutoShutDownTimeCallback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(timeSnumber, sendPort, receivePort, printerAutoShutDownTimeCallback, false);
    }

    @Override
    public int setPrintMode(int oprateMode, OutputStream sendPort, InputStream receivePort, Callback printModeCallback) {
        // Only mode 1 is accepted, returning 0 without sending anything; every other mode returns
        // -3.
        if (oprateMode == 1) {
            return  0;
        } else {
            return -3;
        }
    }
    @Override
    public int setBluetoothDistributionNetwork(String mWifiName, String mWifiPassword, OutputStream sendPort, InputStream receivePort, Callback receiverBluetoothDistributionNetworkCallback) {
        // Always returns -3; the network name and password are never sent.
        return -3;
    }
}
