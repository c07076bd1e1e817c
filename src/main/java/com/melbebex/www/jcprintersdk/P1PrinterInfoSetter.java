/*
 * Sends setting commands to a P1 printer over the given streams and runs its firmware update. Most
 * setters pass straight to DataSend or return -3 when the printer lacks the feature. Both update
 * requests reset the progress and cancel state, then start an UpdateThread. The thread runs
 * doUpdate, then sendUpdateInstruction, which sends the start instruction, then sendDataWithCrc.
 * That method exchanges the check code and then sends firmware chunks as checkUpdateProgress
 * parses each progress frame. The static cancelRequested flag and the instance field lastProgress
 * are shared between the calling thread and the update thread.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * P1打印机设置类
 */

public class P1PrinterInfoSetter implements PrinterInfoSetter {
    //是否取消
    public static volatile boolean cancelRequested = false;

    /**
     * A value of 0 makes setBluetoothVoice and setDeviceVoice return -3 without sending anything;
     * any other value lets them send.
     */
    public int supportLevel = 0;

    /**
     * Instantiates a new Printer info setter.
     */
    public P1PrinterInfoSetter(int supportLevel) {
        this.supportLevel=supportLevel;
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // version is not used for this printer.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only 1 to 5 inclusive are sent, so 0 or 6 returns -3 without touching the streams.
        if (density > 5 || density < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(printerLanguage, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(printerSpeed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutDownTimes, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Never sent for this printer; the value is always -3.
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Progress starts from 0, so the first nonzero value is always reported. The cancel is
        // reset here, before the thread starts, so a cancel made once this returns stops it.
        lastProgress = 0;
        cancelRequested = false;
        // The update runs on its own thread with mainControlPanel false, so this returns at once
        // and results arrive only through the callback.
        new UpdateThread(false,softwareVersion, hardwareVersion, targetVersion, firmwareData, cyclicRedundancyCheck, outputStream, inputStream, callback).start();
    }

    /**
     * An inner, not static, class, so the lastProgress it updates through doUpdate belongs to the
     * enclosing setter instance.
     */
    public class UpdateThread extends Thread {

        public final boolean mainControlPanel;
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String targetVersion;
        public byte[] firmwareData;
        public final String cyclicRedundancyCheck;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(boolean mainControlPanel,String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.mainControlPanel=mainControlPanel;
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.targetVersion = targetVersion;
            this.firmwareData = firmwareData;
            this.cyclicRedundancyCheck = cyclicRedundancyCheck;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The thread has no Runnable target, so Thread.run does nothing here and all the work
            // is in doUpdate.
            super.run();
            doUpdate(mainControlPanel,softwareVersion, hardwareVersion, targetVersion, firmwareData, cyclicRedundancyCheck, outputStream, inputStream, callback);
            // Every end of the update, refused and failed ones included, turns the heartbeat on again.
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    /**
     * 升级固件
     *
     * @param mainControlPanel      是否为主控板升级
     * @param softwareVersion          current software version, sent in the start instruction
     * @param hardwareVersion          hardware version (not used)
     * @param targetVersion            version of the new firmware (not used)
     * @param firmwareData             数据
     * @param cyclicRedundancyCheck    cyclicRedundancyCheck
     * @param outputStream             OutputStream
     * @param inputStream              InputStream
     * @param callback                 UpDateDeviceSoftWareCallback
     */
    public final void doUpdate(boolean mainControlPanel,String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // A missing firmware array, a null start instruction and an empty check code each report 4
        // before anything is written to the printer.
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            return;
        }

        // The start instruction is built only from mainControlPanel and softwareVersion.
        byte[] sendBytes = DataGenerator.generateUpdateFirmwareInstruction(mainControlPanel,softwareVersion);
        if (sendBytes == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        if (cyclicRedundancyCheck == null || cyclicRedundancyCheck.isEmpty()) {
            callback.onUpdateAbnormal(4);
            return;
        }
        sendUpdateInstruction(mainControlPanel,cyclicRedundancyCheck, outputStream, inputStream, callback, firmwareData, sendBytes);
    }

    public final void sendUpdateInstruction(boolean mainControlPanel,String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] sendBytes) {
        // A cancel made before the start instruction ends the update with no callback at all.
        if (cancelRequested) {
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }
        // The reply returned here becomes the frame buffer that sendDataWithCrc reads every later
        // reply into.
        byte[] tempBytes = DataSend.updateDeviceSoftwareVersionInstructionSend(sendBytes, outputStream, inputStream);
        // The reply is matched against two expected answers: pattern 0 means the printer accepted
        // the update, pattern 1 means it refused.
        byte[] receiveBytes = DataGenerator.generateUpdateFirmwareInstructionCheck(0,mainControlPanel);
        boolean isStartUpdate = DataCheck.isContainData(tempBytes, receiveBytes);


        receiveBytes = DataGenerator.generateUpdateFirmwareInstructionCheck(1,mainControlPanel);
        boolean isUpdateFail = DataCheck.isContainData(tempBytes, receiveBytes);

        // Accepted goes on to the data transfer, refused reports 5, and any other reply, such as
        // an empty one, reports 6.
        if (isStartUpdate) {
            sendDataWithCrc(cyclicRedundancyCheck, outputStream, inputStream, callback, firmwareData, tempBytes);
        } else if (isUpdateFail) {
            callback.onUpdateAbnormal(5);
        } else {
            callback.onUpdateAbnormal(6);
        }
    }


    //上一次的更新进度
    public int lastProgress = 0;

    /**
     * 发送固件数据
     *
     * @param outputStream          OutputStream
     * @param inputStream           InputStream
     * @param callback              Callback
     * @param firmwareData          数据
     * @param cyclicRedundancyCheck cyclicRedundancyCheck
     */
    public final void sendDataWithCrc(String cyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] tempBytes) {
        // The firmware length is the 100 percent base for progress and the end test in
        // checkUpdateProgress.
        int receiveFirmwareDataLength = firmwareData.length;
        // The check code is computed over the whole firmware and compared ignoring case, so a
        // mismatch reports 4 after the printer has accepted the start instruction but before any
        // firmware is sent.
        String tempCyclicRedundancyCheck = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        //检验校验码
        if (!cyclicRedundancyCheck.equalsIgnoreCase(tempCyclicRedundancyCheck)) {
            callback.onUpdateAbnormal(4);
            return;
        }
        try {
            //清空流
            DataSend.clearStream(inputStream, tempBytes);
            //检查流内部数据
            //1:升级完成 2:已取消 3:超时或数据异常 4:升级失败
            int state;
            List<Byte> sendBytesList = null;
            byte[] sendBytes;
            int emptyPolls = 0;
            // Waits up to 100 * 50 = 5000 ms for the first byte. emptyPolls reaches 100 only if
            // nothing arrived, and an interrupt does not end the wait.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    break;
                } else {
                    emptyPolls++;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //判断循环次数是否超时
            if (emptyPolls >= 100) {
                // The heartbeat is turned on here and again when UpdateThread.run returns.
                callback.onUpdateAbnormal(6);
                HeartbeatManager.getInstance().setEnabled(true);
                return;
            }
            // Reads a whole frame into tempBytes, the 13-byte buffer of the reply to the start
            // instruction, waiting for the rest of one arriving in pieces.
            DataSend.readFrame(inputStream, tempBytes);
            PrintLog.log(
                    "P1PrinterInfoSetter",
                    "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                    "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(tempBytes));
            //判断在100 * 50 = 5000 毫秒内是否连接上,50是每次循环等待的时间，100是循环次数
            //消息接收
            byte[] receiveBytes = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_REQUEST);
            // The first frame after the start must be the check code request; any other frame
            // reports 4 and ends the update.
            boolean isContains = DataCheck.isContainData(tempBytes, receiveBytes);

            if (isContains) {
                //清空流
                DataSend.clearStream(inputStream, tempBytes);
                // The caller's check code, already known to match the data, is sent in reply to
                // the request.
                sendBytes = DataGenerator.generateCyclicRedundancyCheckSendInstruction(cyclicRedundancyCheck);

                outputStream.write(sendBytes);
                PrintLog.log(
                        "P1PrinterInfoSetter",
                        "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                        "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(sendBytes));
            } else {
                callback.onUpdateAbnormal(4);
                return;
            }
            // The same wait of up to 5 s applies to the printer's first progress frame.
            emptyPolls = 0;
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    break;
                } else {
                    emptyPolls++;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (emptyPolls >= 100) {
                callback.onUpdateAbnormal(6);
                HeartbeatManager.getInstance().setEnabled(true);
                return;
            }
            DataSend.readFrame(inputStream, tempBytes);
            PrintLog.log(
                    "P1PrinterInfoSetter",
                    "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                    "SDK-P1固件升级-接收数据:" + ByteUtil.toHexLog(tempBytes));
            // Each pass works on the frame last read into tempBytes; the loop ends only by break
            // with a state, or by return on a timeout.
            while (true) {
                //判断是否收到取消指令
                if (cancelRequested) {
                    state = 2;
                    break;
                }
                // The result is -1 for a bad frame, 0 while blocks remain and 1 once the reported
                // blocks cover the firmware.
                int result = checkUpdateProgress(tempBytes, receiveFirmwareDataLength, callback);

                if (result == 0) {
                    // Mode 0 builds the next chunk from the block count in the frame, and the
                    // boxed list is copied into a byte array for the write.
                    sendBytesList = DataGenerator.generateSendInstructionWithCrc(tempBytes, 0, firmwareData, receiveFirmwareDataLength);
                    sendBytes = new byte[sendBytesList.size()];
                    for (int i = 0; i < sendBytes.length; i++) {
                        sendBytes[i] = sendBytesList.get(i);
                    }
                    //清空数据流
                    DataSend.clearStream(inputStream, tempBytes);
                    outputStream.write(sendBytes);
                    PrintLog.log(
                            "P1PrinterInfoSetter",
                            "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(sendBytes));

                    // Each chunk gets its own wait of up to 5 s for a reply; a timeout reports 6.
                    emptyPolls = 0;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            break;
                        } else {
                            emptyPolls++;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (emptyPolls >= 100) {
                        callback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    }
                    DataSend.readFrame(inputStream, tempBytes);
                    PrintLog.log(
                            "P1PrinterInfoSetter",
                            "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(tempBytes));
                } else if (result == 1) {
                    // Mode 1 is built once the printer reports that all blocks are covered, and
                    // its reply decides how the update ends.
                    sendBytesList = DataGenerator.generateSendInstructionWithCrc(tempBytes, 1, firmwareData, receiveFirmwareDataLength);
                    sendBytes = new byte[sendBytesList.size()];
                    for (int i = 0; i < sendBytes.length; i++) {
                        sendBytes[i] = sendBytesList.get(i);
                    }
                    DataSend.clearStream(inputStream, tempBytes);
                    outputStream.write(sendBytes);
                    PrintLog.log(
                            "P1PrinterInfoSetter",
                            "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(sendBytes));
                    emptyPolls = 0;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            break;
                        } else {
                            emptyPolls++;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (emptyPolls >= 100) {
                        callback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    }
                    DataSend.readFrame(inputStream, tempBytes);
                    PrintLog.log(
                            "P1PrinterInfoSetter",
                            "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(tempBytes));

                    //消息接收
                    receiveBytes = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE);
                    // On completion the ACK is sent and the state is 1, and on failure the state
                    // is 4. Any other reply loops again, so checkUpdateProgress parses this frame,
                    // which can lead to another send or to state 3.
                    isContains = DataCheck.isContainData(tempBytes, receiveBytes);
                    if (!isContains) {
                        //消息接收
                        receiveBytes = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FAILED);
                        isContains = DataCheck.isContainData(tempBytes, receiveBytes);
                        if (isContains) {
                            state = 4;
                            break;
                        }
                        continue;
                    }
                    //清空流
                    DataSend.clearStream(inputStream, tempBytes);

                    // The ACK goes out before success is reported, and no reply to it is awaited.
                    sendBytes = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE_ACK);
                    outputStream.write(sendBytes);

                    PrintLog.log(
                            "P1PrinterInfoSetter",
                            "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-P1固件升级—升级完成发送数据:" + ByteUtil.toHexLog(sendBytes));
                    state = 1;
                    break;
                } else {
                    // A frame that failed the marker or check code tests ends the update as state
                    // 3.
                    state = 3;

                    break;
                }
            }
            // Only states 1, 2 and 3 are listed, so state 4, a failure reported by the printer,
            // reaches this branch and reports 4.
            if (state != 3 && state != 2 && state != 1) {
                callback.onUpdateAbnormal(4);
                HeartbeatManager.getInstance().setEnabled(true);
                return;
            }

            if (state == 3) {
                callback.onUpdateAbnormal(6);
                HeartbeatManager.getInstance().setEnabled(true);
                return;
            }
            // A cancel ends the transfer without any callback.
            if (state == 2) {
                HeartbeatManager.getInstance().setEnabled(true);
                return;
            }
            // Only state 1, reached after the ACK is sent, reports success.
            callback.onUpgradeSuccess();
            HeartbeatManager.getInstance().setEnabled(true);
        } catch (IOException e) {
            // An IOException from any stream call in the transfer reports 6.
            callback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Sets the flag shared by every instance. It is checked before the start instruction and
        // once per loop pass, so a write or a 5 s wait already under way runs to its end.
        cancelRequested = true;
    }


    /**
     * Parses a 13-byte progress frame: bytes 0-1 are 0x55 0x55, byte 2 is 0x9a, bytes 3-4 are a
     * big-endian block count, bytes 7-10 are a check code computed over bytes 2 to 6, and bytes
     * 11-12 are 0xaa 0xaa. A bad marker or check code returns -1, which ends the update as state
     * 3. The buffer is the 13-byte one sendDataWithCrc reads whole frames into.
     */
    public final int checkUpdateProgress(byte[] frame, int receiveFirmwareDataLength, UpDateDeviceSoftWareCallback callback) {
        // Bytes 2 to 6 are copied out because the check code covers only those five bytes.
        byte[] tempBytes = new byte[5];
        tempBytes[0] = frame[2];
        tempBytes[1] = frame[3];
        tempBytes[2] = frame[4];
        tempBytes[3] = frame[5];
        tempBytes[4] = frame[6];
        byte[] checkCodeBytes = DataGenerator.generateCyclicRedundancyCheckInstruction(tempBytes);
        if (frame[0] != (byte) 0x55 || frame[1] != (byte) 0x55 || frame[2] != (byte) 0x9a || frame[11] != (byte) 0xaa || frame[12] != (byte) 0xaa) {
            return -1;
        }
        if (frame[7] != checkCodeBytes[0] || frame[8] != checkCodeBytes[1] || frame[9] != checkCodeBytes[2] || frame[10] != checkCodeBytes[3]) {
            return -1;
        }
        // For example, block bytes 0x00 0x0a give 10 blocks, and 10 * FW_BLOCK_SIZE is the number
        // of bytes the printer has received.
        int receiveValue = (ByteUtil.byte2int(frame[3]) * 256 + ByteUtil.byte2int(frame[4])) * PrinterConstants.FW_BLOCK_SIZE;
        double result = (double) receiveValue / receiveFirmwareDataLength;
        new DecimalFormat("#.00").format(result);
        // For example, if the bytes received equal 40 percent of the firmware length, the result
        // is 0.4 and the progress is 40. The cast truncates, so 0.999 gives 99, and a count past
        // the length gives more than 100. The callback fires only when the value changes.
        int progress = (int) (result * 100);
        if (lastProgress != progress) {
            lastProgress = progress;
            callback.onUpgradeProgress(String.valueOf(progress));
        }
        // Reaching or passing the firmware length returns 1, which makes sendDataWithCrc send the
        // final mode 1 chunk.
        if (receiveValue >= receiveFirmwareDataLength) {
            return 1;
        }
        return 0;
    }

    @Override
    public int setBluetoothVoice(int alertSound, OutputStream outputStream, InputStream inputStream) {
        if(supportLevel==0){  //如果打印机不支持此功能就不要下发
            // 0xfffffffd is -3 as an int, the same unsupported value setPrinterAutoShutDownTime
            // returns.
            return 0xfffffffd;
        }
        return DataSend.setBluetoothVoiceSend(alertSound, outputStream, inputStream);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream bufferedOutputStream, InputStream bufferedInputStream, Callback callback) {
        // Only print mode 2 is accepted, and it returns 0 without sending anything; every other
        // mode returns -3.
        if(printMode!=2){
            return 0xfffffffd;
        }
        return 0;
    }

    @Override
    public int setPrinterTime(int[] dateTimes, OutputStream outputStream, InputStream inputStream) {
        // Returns -3 without touching the streams, as do the other setters below that return this
        // constant.
        return 0xfffffffd;
    }

    @Override
    public int setDeviceVoice(int alertSound, OutputStream outputStream, InputStream inputStream) {
        if(supportLevel==0){  //如果打印机不支持此功能就不要下发
            return 0xfffffffd;
        }
        return DataSend.setDeviceVoiceSend(alertSound, outputStream, inputStream);
    }

    @Override
    public int setKeyFunction(int controlType, int functionType, OutputStream outputStream, InputStream inputStream) {
        return 0xfffffffd;
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 0xfffffffd;
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 0xfffffffd;
    }

    @Override
    public void setMainControlPanelUpgrade(String updateMainControlPanelFirmwareVersion, String updateMainControlPanelFirmwareObjectName, String updateMainControlPanelFirmwareUrl, byte[] mainControlPanelFirmwareData, String mainControlPanelCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Same as setUpdateFirmwareRequest but with mainControlPanel true. The version, object
        // name and URL fill the software, hardware and target version places, so only the version
        // reaches the start instruction.
        lastProgress = 0;
        cancelRequested = false;
        new UpdateThread(true,updateMainControlPanelFirmwareVersion, updateMainControlPanelFirmwareObjectName, updateMainControlPanelFirmwareUrl, mainControlPanelFirmwareData, mainControlPanelCyclicRedundancyCheck, outputStream, inputStream, upDateDeviceSoftWareCallback).start();
    }


    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Sent through DataSend like the other supported setters, with false as the last argument.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibration, outputStream, inputStream, callback, false);
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 0xfffffffd;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {
        // Sets the same static flag as cancelUpdateFirmwareRequest, so either cancel stops
        // whichever update is running.
        cancelRequested = true;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password,OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 0xfffffffd;
    }


}
