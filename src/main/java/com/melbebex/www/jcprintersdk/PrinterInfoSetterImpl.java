/*
 * Implements printer setting commands and a firmware upgrade that runs over two reply-checking
 * protocols. The setters check their argument against deviceLevel or against the versions in
 * JCPrinter.printerInfo. They then either return -3 or 0 without any I/O, or pass the value to a
 * DataSend method and return its result. A firmware upgrade starts on an UpdateThread and is
 * filtered by startUpdateIfCompatible through two static version sets. runUpdateByVersion then
 * picks a CRC-checked handshake for hardware version 2 and up, or an XOR-checked one below that.
 * In both, printer replies drive the transfer: a block count in each reply, scaled by
 * FW_BLOCK_SIZE and compared with the image size, selects a data packet or the final packet, while
 * the caller and the update thread share the static cancelled flag and the per-instance
 * lastProgress.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

public class PrinterInfoSetterImpl implements PrinterInfoSetter {

    /**
     * Last percentage passed to onUpgradeProgress. The response parsers report only when the new
     * value differs, and setUpdateFirmwareRequest resets it to 0, so a first computed 0% is never
     * reported.
     */
    public int lastProgress;
    /**
     * Set once by the constructor. setLabelType sends any label type unchecked when it is 2 or
     * more, and setBluetoothVoice and setDeviceVoice return -3 when it is 0.
     */
    public int deviceLevel;

    /**
     * Runs the update only when softwareVersion and targetVersion fall in the same group: both in
     * compatibleVersions, both in newerCompatibleVersions, or neither in either set. A mixed pair
     * re-enables the heartbeat and reports abnormal code 2 without touching the streams. Examples
     * are software "3.28" with target "3.62", or "3.63" with an unlisted target. Matching is exact
     * string equality, so "3.280" counts as unlisted. UpdateThread.run calls this on the update
     * thread.
     */
    public void startUpdateIfCompatible(String softwareVersion, String hardwareVersion, String targetVersion,
                                         byte[] firmwareData, String cyclicRedundancyCheckValue,
                                         OutputStream outputStream, InputStream inputStream,
                                         UpDateDeviceSoftWareCallback callback) {
        if (compatibleVersions.contains(targetVersion) && compatibleVersions.contains(softwareVersion)) {
            runUpdateByVersion(softwareVersion, hardwareVersion, targetVersion, firmwareData,
                    cyclicRedundancyCheckValue, outputStream, inputStream, callback);
        } else if (newerCompatibleVersions.contains(targetVersion) && newerCompatibleVersions.contains(softwareVersion)) {
            runUpdateByVersion(softwareVersion, hardwareVersion, targetVersion, firmwareData,
                    cyclicRedundancyCheckValue, outputStream, inputStream, callback);
        } else if (!compatibleVersions.contains(targetVersion) && !newerCompatibleVersions.contains(targetVersion)
                && !compatibleVersions.contains(softwareVersion) && !newerCompatibleVersions.contains(softwareVersion)) {
            runUpdateByVersion(softwareVersion, hardwareVersion, targetVersion, firmwareData,
                    cyclicRedundancyCheckValue, outputStream, inputStream, callback);
        } else {
            HeartbeatManager.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(2);
        }
    }
    public static final HashSet<String> compatibleVersions = new HashSet<>();
    public static final HashSet<String> newerCompatibleVersions = new HashSet<>();
    /**
     * Shared by every instance and thread. Being volatile, a value written by
     * cancelUpdateFirmwareRequest on another thread is seen by the running update. The update
     * tests it before the handshake and at the top of each send-loop pass.
     */
    public static volatile boolean cancelled = false;

    static {
        compatibleVersions.add("3.28");
        compatibleVersions.add("3.29");
        newerCompatibleVersions.add("3.62");
        newerCompatibleVersions.add("3.63");
        newerCompatibleVersions.add("3.64");
    }
    public PrinterInfoSetterImpl(int deviceLevel) {
        this.deviceLevel = deviceLevel;
    }

    /**
     * 打印机联网配置
     * @param ssid
     * @param password
     * @param networkDistributionCallback
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream mmOutputStream, InputStream mmInputStream, Callback networkDistributionCallback) {
        return -3;
    }

    /**
     * 打印机打印模式设置
     * @param workModel
     */
    @Override
    public int setPrintMode(int workModel, OutputStream mmOutputStream, InputStream mmInputStream, Callback setPrintModeCallback) {
        // Only mode 1 is accepted, and it returns 0 without sending anything to the printer; every
        // other value returns -3.
        if (workModel==0x01) {
            return 0;
        }
        return -3;
    }

    /**
     * 打印机防抖等级配置
     * @param prevent 防抖等级
     * @param preventCallback
     */
    @Override
    public int setAntiLevel(int prevent, OutputStream mmOutputStream, InputStream mmInputStream, Callback preventCallback) {
        return -3;
    }

    /**
     * 打印机定位校准
     * @param locationCal 定位校准
     */
    @Override
    public int setPositioningCalibration(int locationCal, OutputStream mmOutputStream, InputStream mmInputStream, Callback positioningCallback) {
        // Needs a software version number of at least 4.0. After that, only values 1 and 5 are
        // sent with the final flag false, and anything else returns -3.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()<4.0) {
            return -3;
        }
        if (locationCal==0x01||locationCal==0x05) {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(locationCal, mmOutputStream, mmInputStream, positioningCallback,false);
        }
        return -3;
    }

    /**
     * 设定打印浓度
     * @param concentration
     * @param concentrationCallback
     */
    @Override
    public int setPrinterDensity(String version, int concentration, OutputStream mmOutputStream, InputStream mmInputStream, Callback concentrationCallback) {
        // The lower bound depends on version parsed as a number. From 3.0 up the allowed range
        // is -2 to 3, and below that it is 1 to 3. For example, version "2.5" with concentration
        // 0 returns -3. A null or non-numeric version throws.
        if (concentration > 3) {
            return -3;
        } else if (Double.parseDouble(version)>=3.0) {
            if (concentration < -2) {
                return -3;
            }
        } else {
            if (concentration < 1) {
                return -3;
            }
        }
        return DataSend.printerDensitySetterInstructionSend(concentration, mmOutputStream, mmInputStream, concentrationCallback, true);
    }

    /**
     * 打印速度设置
     * @param speed
     * @param speedCallback
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream mmOutputStream, InputStream mmInputStream, Callback speedCallback) {
        // Accepts 1 to 3 inclusive; for example, 0 or 4 returns -3 and nothing is written.
        if (speed > 3 || speed < 1) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(speed, mmOutputStream, mmInputStream, speedCallback, true);
    }

    /**
     * 设置打印机关机时间
     * @param shutdown
     * @param shutdownCallback
     */
    @Override
    public int setPrinterAutoShutDownTime(int shutdown, OutputStream mmOutputStream, InputStream mmInputStream, Callback shutdownCallback) {
        // Accepts 1 to 4 inclusive before sending; 0 and 5 both return -3.
        if (shutdown > 4) {
            return -3;
        } else if (shutdown < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutdown, mmOutputStream, mmInputStream, shutdownCallback, true);
    }


    /**
     * 标签类型设置
     * @param paperTypeSet
     * @param paperTypeSetCallback
     */
    @Override
    public int setLabelType(int paperTypeSet, String version, OutputStream mmOutputStream, InputStream mmInputStream, Callback paperTypeSetCallback) {
        // From deviceLevel 2 up, the value goes to the printer with no range check. Below that,
        // only 1 and 5 pass, and the outcome depends on the hardware and software versions held in
        // JCPrinter.printerInfo.
        if (deviceLevel >= 2) {
            int result = DataSend.printerLabelSetterInstructionSend(paperTypeSet, mmOutputStream, mmInputStream, paperTypeSetCallback, true);
            HeartbeatManager.getInstance().setEnabled(true);
            return  result;
        } else {
            if (paperTypeSet==0x01 || paperTypeSet==0x05) {
                if (paperTypeSet==0x05) {
                    // Type 5 needs a hardware version number of 2 or more and a software version
                    // that parses to at least 1.1. For example, software "1.0" drops through to
                    // the -3 below. The version string is parsed on each test, so a non-numeric
                    // one throws NumberFormatException.
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                        if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion())>=1&&Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion())>=1.1) {
                            int result = DataSend.printerLabelSetterInstructionSend(paperTypeSet, mmOutputStream, mmInputStream, paperTypeSetCallback, true);
                            HeartbeatManager.getInstance().setEnabled(true);
                            return  result;
                        } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion())>=2&&Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion())>=2.1) {
                            int result = DataSend.printerLabelSetterInstructionSend(paperTypeSet, mmOutputStream, mmInputStream, paperTypeSetCallback, true);
                            HeartbeatManager.getInstance().setEnabled(true);
                            return  result;
                        }
                    }
                    HeartbeatManager.getInstance().setEnabled(true);
                    return -3;
                }
                if (paperTypeSet==0x01) {
                    // On hardware below 2, type 1 returns 0 without any command being sent; from 2
                    // up, the command is sent and its result is returned.
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                        HeartbeatManager.getInstance().setEnabled(true);
                        return 0;
                    } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                        int result = DataSend.printerLabelSetterInstructionSend(paperTypeSet, mmOutputStream, mmInputStream, paperTypeSetCallback, true);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return  result;
                    }
                }
                return DataSend.printerLabelSetterInstructionSend(paperTypeSet, mmOutputStream, mmInputStream, paperTypeSetCallback, true);
            }
            return -3;
        }
    }

    /**
     * 打印机恢复出厂默认设置
     * @param resetCallback
     */
    @Override
    public int setPrinterReset(OutputStream mmOutputStream, InputStream mmInputStream, Callback resetCallback) {
        // Sent with the final flag false, whereas the density, speed, shutdown and label setters
        // pass true.
        return DataSend.printerResetSetterInstructionSend(mmOutputStream, mmInputStream, resetCallback, false);
    }

    /**
     * 打印机时间设置
     * @param timeValue
     */
    @Override
    public int setPrinterTime(int[] timeValue, OutputStream mmOutputStream, InputStream mmInputStream) {
        return -3;
    }


    /**
     * 打印机语言设置
     * @param language
     * @param languageCallback
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream mmOutputStream, InputStream mmInputStream, Callback languageCallback) {
        return -3;
    }


    /**
     * 按键功能设置
     * @param buttonSta 按钮选择
     * @param buttonValue
     */
    @Override
    public int setKeyFunction(int buttonSta, int buttonValue, OutputStream mmOutputStream, InputStream mmInputStream) {
        return -3;
    }

    /**
     * 音量设置
     * @param volume 音量设置
     * @param volumeCallback
     */
    @Override
    public int setVolumeLevel(int volume, OutputStream mmOutputStream, InputStream mmInputStream, Callback volumeCallback) {
        return -3;
    }

    /**
     * 标签材质设置
     * @param labelMaterial 标签材质
     * @param labelMaterialCallback
     */
    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream mmOutputStream, InputStream mmInputStream, Callback labelMaterialCallback) {
        return -3;
    }

    /**
     * 设置蓝牙音量
     * @param volume
     */
    @Override
    public int setBluetoothVoice(int volume, OutputStream mmOutputStream, InputStream mmInputStream) {
        // Volume goes through without a range check; deviceLevel 0 is the only case refused.
        if (deviceLevel==0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(volume, mmOutputStream, mmInputStream);
    }

    /**
     * 设置打印机音量
     * @param volume
     */
    @Override
    public int setDeviceVoice(int volume, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (deviceLevel==0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(volume, mmOutputStream, mmInputStream);
    }

    /**
     * 设置开始固件升级请求
     * @param softwareVersion
     * @param hardwareVersion
     * @param targetVersion
     * @param firmwareData
     * @param cyclicRedundancyCheckValue
     */
    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheckValue, OutputStream mmOutputStream, InputStream mmInputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // The update runs on a new thread, so every callback arrives on that thread and not on the
        // caller's. cancelled, static and shared by every instance, is reset here before the thread
        // starts, so an earlier cancel does not stop this new update and a later one does.
        lastProgress = 0;
        cancelled = false;
        UpdateThread thread = new UpdateThread(
                softwareVersion,
                hardwareVersion,
                targetVersion,
                firmwareData,
                cyclicRedundancyCheckValue,
                mmOutputStream,
                mmInputStream,
                updateDeviceSoftWareCallback
        );
        thread.start();
    }

    /**
     * 取消固件升级请求
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the flag. A wait already in progress runs until its reply or its timeout
        // before the flag is seen. A cancelled update ends by re-enabling the heartbeat, with no
        // callback at all.
        cancelled = true;
    }

    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheckValue, OutputStream mmOutputStream, InputStream mmInputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Reports abnormal code 2 at once on the caller's thread, and the streams are not used.
        updateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    @Override
    public void cancelMainControlPanelUpgrade() {
    }


    /**
     * An inner class, not a static one, so run() calls the enclosing instance's
     * startUpdateIfCompatible and shares that instance's lastProgress. The final fields carry the
     * request arguments for that single call.
     */
    public class UpdateThread extends Thread {
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String targetVersion;
        public final byte[] firmwareData;
        public final String cyclicRedundancyCheckValue;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback updateCallback;

        public UpdateThread(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheckValue,
                     OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateCallback) {
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.targetVersion = targetVersion;
            this.firmwareData = firmwareData;
            this.cyclicRedundancyCheckValue = cyclicRedundancyCheckValue;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.updateCallback = updateCallback;
        }

        @Override
        public void run() {
            super.run();
            // Blocks this thread for the whole upgrade, including every 50 ms polling sleep.
            startUpdateIfCompatible(softwareVersion,hardwareVersion,targetVersion,firmwareData,cyclicRedundancyCheckValue,outputStream,inputStream,updateCallback);
        }
    }

    /**
     * Checks run in this order, and each failure reports code 4 and re-enables the heartbeat.
     * First firmwareData must not be null. Then DataGenerator must return a start instruction for
     * softwareVersion. After that, hardwareVersion picks the protocol.
     */
    public void runUpdateByVersion(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData,
                                    String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream,
                                    UpDateDeviceSoftWareCallback updateCallback) {

        if (firmwareData == null) {
            updateCallback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }

        byte[] startInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        if (startInstruction == null) {
            updateCallback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }

        // hardwareVersion is parsed as a number. "2.0" or higher takes the CRC path and needs a
        // non-empty CRC string. "1.5" takes the XOR path and ignores the CRC value entirely. A
        // non-numeric value throws NumberFormatException on the update thread.
        if (Double.parseDouble(hardwareVersion) >= 2) {
            if (cyclicRedundancyCheckValue != null && !cyclicRedundancyCheckValue.isEmpty()) {
                handshakeFirmwareUpdateWithCrc(cyclicRedundancyCheckValue, outputStream, inputStream, updateCallback, firmwareData, startInstruction);
            } else {
                updateCallback.onUpdateAbnormal(4);
                HeartbeatManager.getInstance().setEnabled(true);
            }
        } else {
            handshakeFirmwareUpdate(outputStream, inputStream, updateCallback, firmwareData, startInstruction);
        }

    }

    /**
     * Sends the start instruction and matches the reply against two patterns from
     * generateUpdateFirmwareInstructionCheck. Index 0 proceeds to the transfer, and index 1 gives
     * code 5. Anything else gives code 6, including a reply that matches neither pattern. A cancel
     * set before this point stops the update without sending anything.
     */
    public void handshakeFirmwareUpdateWithCrc(String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream,
                                        UpDateDeviceSoftWareCallback updateCallback,
                                        byte[] firmwareData,
                                        byte[] startInstruction) {
        if (cancelled) {
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }
        byte[] startReply = DataSend.updateDeviceSoftwareVersionInstructionSend(startInstruction, outputStream,inputStream);
        if (DataCheck.isContainData(startReply,
                DataGenerator.generateUpdateFirmwareInstructionCheck(0,false))) {
            // Only this path switches the heartbeat off, and only after the printer accepts; each
            // outcome that transferFirmwareWithCrc reports switches it back on.
            HeartbeatManager.getInstance().setEnabled(false);
            // startReply becomes the receive buffer, so its length sets how many bytes each later
            // frame read fills.
            transferFirmwareWithCrc(cyclicRedundancyCheckValue,outputStream,inputStream,updateCallback,firmwareData,startReply);
        } else if(DataCheck.isContainData(startReply,
                DataGenerator.generateUpdateFirmwareInstructionCheck(1,false))){
            updateCallback.onUpdateAbnormal(5);
            HeartbeatManager.getInstance().setEnabled(true);
        }else {
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }

    }

    /**
     * Runs the CRC upgrade in order. First it compares a CRC of firmwareData with the expected
     * value. Then it waits for the printer's check request, sends the CRC, and waits for the first
     * chunk request. After that, each reply decides whether to send a data packet or the final
     * packet. replyBuffer is the handshake reply, 13 bytes, reused as the receive buffer
     * that each whole frame is read into. Each wait is at most 100 polls of 50 ms, about 5 seconds.
     */
    public void transferFirmwareWithCrc(String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream,
                                 UpDateDeviceSoftWareCallback updateCallback,
                                 byte[] firmwareData,
                                 byte[] replyBuffer) {
        int size = firmwareData.length;
        String computedCrc = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        // The comparison ignores letter case, so "ab12" matches "AB12". A mismatch aborts with
        // code 4 before any byte is sent. runUpdateByVersion only calls in with a non-empty value.
        if (!cyclicRedundancyCheck.equalsIgnoreCase(computedCrc)) {
            updateCallback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }
        try {
            // Discards stale input first, so that the first frame examined is the printer's answer
            // to the accepted start instruction.
            DataSend.clearStream(inputStream, replyBuffer);
            for (int i = 0;i < 100; i++) {
                if (inputStream.available()>0) {
                    DataSend.readFrame(inputStream, replyBuffer);
                    PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:"+ByteUtil.toHexLog(replyBuffer));
                    //收到校验固件请求
                    if(DataCheck.isContainData(replyBuffer, DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeConstants.CRC_CHECK_REQUEST))) {
                        DataSend.clearStream(inputStream,replyBuffer);
                        // The expected CRC string, already matched against firmwareData above, is
                        // what gets sent to the printer.
                        byte[] cyclicRedundancyCheckInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(cyclicRedundancyCheck);
                        outputStream.write(cyclicRedundancyCheckInstruction);
                        PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:"+ByteUtil.toHexLog(cyclicRedundancyCheckInstruction));
                        //申请发送字节
                        for (int k = 0;k < 100;k ++) {
                            if (inputStream.available()>0) {
                                DataSend.readFrame(inputStream, replyBuffer);
                                PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:"+ByteUtil.toHexLog(replyBuffer));
                                // 0-继续发送 1-升级完成 2-已取消 3-请求失败 4-文件损坏
                                int statusFlag = 0;
                                sendLoop:
                                do {
                                    // Cancellation is tested only here, before each reply is
                                    // processed. The break leaves the loop directly with
                                    // statusFlag 2, because the while condition alone does not
                                    // stop on 2.
                                    if (cancelled) {
                                        statusFlag = 2;
                                        break;
                                    }
                                    // 单步校验, 返回 -1, 0, 1
                                    int result = processCrcResponse(replyBuffer, size, updateCallback);
                                    // 0 means the acknowledged amount is still below the image
                                    // size, so the next data packet is built from this reply and
                                    // the whole image. 1 selects the final packet. -1 skips both
                                    // and falls through to statusFlag 3.
                                    if (result == 0) {
                                        List<Byte> l = DataGenerator.generateSendInstructionWithCrc(replyBuffer,0, firmwareData, size);
                                        byte[] byteArray = new byte[l.size()];
                                        for (int j = 0; j < l.size(); j++) {
                                            byteArray[j] = l.get(j);
                                        }
                                        // Clearing the input before the write keeps leftover bytes
                                        // from being read as the answer to this packet.
                                        DataSend.clearStream(inputStream,replyBuffer);
                                        outputStream.write(byteArray);
                                        PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:"+ByteUtil.toHexLog(byteArray));
                                        for (int m = 0;m < 100;m ++) {
                                            if (inputStream.available()>0) {
                                                DataSend.readFrame(inputStream, replyBuffer);
                                                PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:"+ByteUtil.toHexLog(replyBuffer));
                                                // A continue inside a do-while re-tests the
                                                // condition. statusFlag is still 0, so the loop runs
                                                // again and parses this new reply. If no reply
                                                // arrives within 100 polls, control falls through to
                                                // statusFlag 3.
                                                continue sendLoop;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if (result == 1) {
                                        List<Byte> l = DataGenerator.generateSendInstructionWithCrc(replyBuffer,1, firmwareData, size);
                                        byte[] byteArray = new byte[l.size()];
                                        for (int j = 0; j < l.size(); j++) {
                                            byteArray[j] = l.get(j);
                                        }
                                        DataSend.clearStream(inputStream,replyBuffer);
                                        outputStream.write(byteArray);
                                        PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:"+ByteUtil.toHexLog(byteArray));
                                        for (int m = 0;m < 100;m ++) {
                                            if (inputStream.available()>0) {
                                                DataSend.readFrame(inputStream, replyBuffer);
                                                PrintLog.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:"+ByteUtil.toHexLog(replyBuffer));
                                                //校验设备升级完成
                                                if(DataCheck.isContainData(replyBuffer,DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeConstants.CRC_UPGRADE_COMPLETE))) {
                                                    DataSend.clearStream(inputStream,replyBuffer);
                                                    outputStream.write(DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeConstants.CRC_UPGRADE_COMPLETE_ACK));
                                                    statusFlag = 1;
                                                    continue sendLoop;
                                                }
                                                if(DataCheck.isContainData(replyBuffer,DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeConstants.CRC_UPGRADE_FAILED))) {
                                                    statusFlag = 4;
                                                }
                                                continue sendLoop;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Reached when the reply failed validation, or when a wait
                                    // timed out after a packet was sent.
                                    statusFlag = 3;
                                } while (statusFlag != 1 && statusFlag != 3 && statusFlag != 4);
                                //失败返回的信息
                                if (statusFlag == 1) {
                                    updateCallback.onUpgradeSuccess();
                                    HeartbeatManager.getInstance().setEnabled(true);
                                    return;
                                } else if (statusFlag == 2) {
                                    HeartbeatManager.getInstance().setEnabled(true);
                                    return;
                                } else if (statusFlag == 3) {
                                    updateCallback.onUpdateAbnormal(6);
                                    HeartbeatManager.getInstance().setEnabled(true);
                                    return;
                                } else {
                                    updateCallback.onUpdateAbnormal(4);
                                    HeartbeatManager.getInstance().setEnabled(true);
                                    return;
                                }
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // 没有收到申请发送字节
                        updateCallback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    }
                    //没有收到校验固件
                    updateCallback.onUpdateAbnormal(6);
                    HeartbeatManager.getInstance().setEnabled(true);
                    return;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // No frame at all arrived within 100 polls after the handshake.
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    // 0-继续发送数据，1-发送完成，-1表示校验码问题
    public int processCrcResponse(byte[] response, int dataSize, UpDateDeviceSoftWareCallback callback) {
        // response must hold at least 13 bytes, or indexing throws. Bytes 2 to 6 go to
        // generateCyclicRedundancyCheckInstruction. The first four bytes it returns must equal
        // bytes 7 to 10, alongside the fixed values at bytes 0, 1, 2, 11 and 12.
        byte[] cyclicRedundancyCheckSend = new byte[]{response[2],response[3],response[4],response[5],response[6]};
        byte[] cyclicRedundancyCheck = DataGenerator.generateCyclicRedundancyCheckInstruction(cyclicRedundancyCheckSend);

        if(response[0] == (byte) 0x55 && response[1] == (byte) 0x55 && response[2] ==  (byte) 0x9A &&
                         response[11] ==  (byte) 0xAA &&response[12] ==  (byte) 0xAA &&
                        response[7] == cyclicRedundancyCheck[0] && response[8] == cyclicRedundancyCheck[1] &&
                              response[9] == cyclicRedundancyCheck[2]&&response[10] == cyclicRedundancyCheck[3]) {
            // 回传字节数
            int responseSize = (ByteUtil.byte2int(response[3])*256 + ByteUtil.byte2int(response[4]) ) * PrinterConstants.FW_BLOCK_SIZE;
            double percent = (double) responseSize / dataSize;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(percent);
            int percentage = (int) (percent * 100);
            if (lastProgress != percentage) {
                lastProgress = percentage;
                callback.onUpgradeProgress(String.valueOf(percentage));
            }
            // Once the acknowledged size reaches dataSize, the sender moves to the final packet.
            // For example, 1000 acknowledged against a 1000-byte image returns 1, and 999 returns
            // 0.
            if(responseSize < dataSize) {
                PrintLog.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:0");
                return 0;
            }
            PrintLog.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:1");
            return 1;
        } else {
            PrintLog.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
            return -1;
        }

    }

    /**
     * Same start exchange as the CRC path, but acceptance leaves the heartbeat setting unchanged.
     * A refusal gives code 5, and any other reply gives code 6; both re-enable the heartbeat.
     */
    public final void handshakeFirmwareUpdate(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateCallback, byte[] firmwareData, byte[] startInstruction) {
        if (cancelled) {
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }
        byte[] startReply = DataSend.updateDeviceSoftwareVersionInstructionSend(startInstruction, outputStream, inputStream);

        boolean updateAccepted = DataCheck.isContainData(startReply,
                DataGenerator.generateUpdateFirmwareInstructionCheck(0, false));
        if (updateAccepted) {
            transferFirmware(outputStream, inputStream, updateCallback, firmwareData, startReply);
        } else if (DataCheck.isContainData(startReply,
                DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            updateCallback.onUpdateAbnormal(5);
            HeartbeatManager.getInstance().setEnabled(true);
        } else {
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Same reply-driven loop as transferFirmwareWithCrc, without the CRC steps. The first frame
     * after the handshake goes straight to processXorResponse. Frames come from a single
     * InputStream.read into replyBuffer, not from readFrame. Statuses 3 and 4 both end as code 6,
     * and a cancel ends with no callback.
     */
    public final void transferFirmware(OutputStream outputStream, InputStream inputStream,
                                  UpDateDeviceSoftWareCallback updateCallback,
                                  byte[] firmwareData,
                                  byte[] replyBuffer) {
        int size = firmwareData.length;
        try {
            DataSend.clearStream(inputStream, replyBuffer);
            for (int i = 0;i < 100; i++) {
                if (inputStream.available()>0) {
                    inputStream.read(replyBuffer);
                    int result;
                    // 0-继续发送 1-升级完成 2-已取消 3-请求失败 4-升级失败
                    int statusFlag = 0;
                    sendLoop:
                    do {
                        if (cancelled) {
                            statusFlag = 2;
                            break;
                        }
                        result = processXorResponse(replyBuffer, size, updateCallback);
                        if (result == 0) {
                            List<Byte> instruction = DataGenerator.generateSendInstructionWithBbc(replyBuffer, 0, firmwareData, size);
                            byte[] byteArray = new byte[instruction.size()];
                            for (int j = 0; j < instruction.size(); j++) {
                                byteArray[j] = instruction.get(j);
                            }
                            DataSend.clearStream(inputStream, replyBuffer);
                            outputStream.write(byteArray);
                            for (int m = 0;m < 100;m ++) {
                                if (inputStream.available()>0) {
                                    inputStream.read(replyBuffer);
                                    // continue re-tests the while condition with statusFlag still
                                    // 0, so the new reply is parsed on the next pass.
                                    continue sendLoop;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (result == 1) {
                            List<Byte> l = DataGenerator.generateSendInstructionWithBbc(replyBuffer, 1, firmwareData, size);
                            byte[] b = new byte[l.size()];
                            for (int k = 0; k < l.size(); k++) {
                                b[k] = l.get(k);
                            }
                            DataSend.clearStream(inputStream, replyBuffer);
                            outputStream.write(b);
                            for (int n = 0;n < 100;n ++) {
                                if (inputStream.available()>0) {
                                    inputStream.read(replyBuffer);
                                    // UPGRADE_SUCCESS_RESPONSE ends the loop as success without an
                                    // acknowledgement frame being written. A reply matching
                                    // neither constant is parsed again as a progress reply.
                                    if (DataCheck.isContainData(replyBuffer, FirmwareUpgradeConstants.UPGRADE_SUCCESS_RESPONSE)) {
                                        statusFlag = 1;
                                        continue sendLoop;
                                    }
                                    if (DataCheck.isContainData(replyBuffer, FirmwareUpgradeConstants.UPGRADE_FAILED_RESPONSE)) {
                                        statusFlag = 4;
                                    }
                                    continue sendLoop;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        statusFlag = 3;
                    } while (statusFlag != 1 && statusFlag != 3 && statusFlag != 4);
                    if (statusFlag == 1) {
                        updateCallback.onUpgradeSuccess();
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    } else if (statusFlag == 2) {
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    } else {
                        updateCallback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        } catch (IOException e) {
            e.printStackTrace();
            updateCallback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Returns the first index where sequence occurs in array. It returns -1 when either is null or
     * empty, or when there is no match. The bound test before the inner loop keeps array[i + j] in
     * range. For array {1, 2, 3, 2, 3} and sequence {2, 3}, it returns 1. For sequence {3, 4},
     * index 2 fails on the second byte, and index 4 is skipped because 4 + 2 exceeds 5, so the
     * result is -1.
     */
    public int indexOfSequence(byte[] array, byte[] sequence) {
        if (array == null || sequence == null || array.length == 0 || sequence.length == 0) {
            return -1;
        }

        int arrayLength = array.length;

        for (int i = 0; i < arrayLength; i++) {
            if (array[i] == sequence[0] && i + sequence.length <= arrayLength) {
                int j = 1;
                while (j < sequence.length && array[i + j] == sequence[j]) {
                    j++;
                }
                if (j == sequence.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 0-继续发送数据，1-发送完成，-1表示校验问题
    public final int processXorResponse(byte[] response, int dataSize, UpDateDeviceSoftWareCallback callback) {
        // response needs at least 10 bytes. As signed bytes, 85 is 0x55, -102 is 0x9A and -86 is
        // 0xAA, the same values processCrcResponse tests. Byte 7 must equal the XOR of bytes 2 to
        // 6. For example, 0x9A, 0x00, 0x05, 0x00, 0x00 give 0x9F, and the block count from bytes 3
        // and 4 is then 5.
        if (response[0] == 85 && response[1] == 85 && response[2] == -102 && response[8] == -86 && response[9] == -86) {
            byte xor = response[2];
            xor = (byte) (xor ^ response[3]);
            xor = (byte) (xor ^ response[4]);
            xor = (byte) (xor ^ response[5]);
            xor = (byte) (xor ^ response[6]);
            if (response[7] == xor) {
                // Progress and the 0 or 1 decision follow the same arithmetic as
                // processCrcResponse: below dataSize asks for another data packet, and at or above
                // asks for the final one. A frame that fails any test returns -1, which
                // transferFirmware turns into statusFlag 3.
                int returnLength = ByteUtil.byte2int(response[3])*256 + ByteUtil.byte2int(response[4]);
                int sumOfResponseBytes = returnLength * PrinterConstants.FW_BLOCK_SIZE;
                double percent = (double) sumOfResponseBytes / dataSize;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(percent);
                int percentage = (int) (percent * 100);
                if (lastProgress != percentage) {
                    lastProgress = percentage;
                    callback.onUpgradeProgress(String.valueOf(percentage));
                }

                if (sumOfResponseBytes < dataSize) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        return -1;
    }
}
