/*
 * Applies printer settings over the caller's streams and runs firmware upgrades. Setters send
 * their instruction through DataSend or return -3 without I/O when the model level, value range or
 * feature rules them out. setUpdateFirmwareRequest resets shared state and starts an
 * UpgradeThread. That thread runs upgradeFirmware, then handleUpdateResponse, which sends the
 * upgrade request, then transferFirmware, which checks the CRC, does the handshake and sends
 * blocks as parseProgressFrame reads the printer's progress frames. The static upgradeCancelled
 * flag is shared by all instances, while lastProgress is per instance. Each path that ends an
 * upgrade normally or by IOException marks PrintStateManager's upgrade as finished.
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
 * Results follow one pattern: setters either return DataSend's status or -3 when the setting
 * cannot be applied. Upgrade outcomes go only through UpDateDeviceSoftWareCallback.
 */
public class PrinterSettingsImpl implements PrinterInfoSetter {

    /**
     * 打印机型号等级
     */
    public int modelLevel;


    /**
     * In the code shown, modelLevel 0 disables both voice setters, and any level below 2 restricts
     * which label types setLabelType accepts.
     */
    public PrinterSettingsImpl(int modelLevel) {
        this.modelLevel = modelLevel;
    }

    /**
     * Holds the last percent passed to onUpgradeProgress, so the callback fires only when the
     * truncated percent changes.
     */
    public int lastProgress;

    /**
     * 标识升级是否被主动取消
     */
    public static volatile boolean upgradeCancelled;

    @Override
    public void cancelUpdateFirmwareRequest() {
        // The flag is static, so this stops an upgrade started by any instance. It is read before
        // the upgrade request and at the top of each transfer loop pass, so a wait already under
        // way still runs to its end.
        upgradeCancelled = true;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Volume cannot be set through this class; -3 is returned without touching the streams.
        return -3;
    }


    @Override
    public int setDeviceVoice(int voiceLevel, OutputStream outputStream, InputStream inputStream) {
        /*
         * 加入机型判断
         */
        if (0 == modelLevel) {
            // Model level 0 is rejected before any bytes are written.
            return -3;
        }
        return DataSend.setDeviceVoiceSend(voiceLevel, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int voiceLevel, OutputStream outputStream, InputStream inputStream) {
        /*
         * 加入机型判断
         */
        if (0 == modelLevel) {
            // Same model gate as setDeviceVoice: level 0 gets -3 without I/O.
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(voiceLevel, outputStream, inputStream);
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The setters that return a fixed -3 never use their streams or callback.
        return -3;
    }

    @Override
    public int setKeyFunction(int keyType, int keyFunction, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value, outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setLabelMaterial(labelMaterial, outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 型号判断
        if (2 > modelLevel) {
            // Only for model levels below 2, which includes negative levels, label types 1, 2, 3
            // and 5 pass. For example 4, 6 and 0 all return -3. Higher levels send any labelType
            // unchecked, and version is ignored either way.
            if (4 == labelType) {
                return -3;
            } else if (5 < labelType) {
                return -3;
            } else if (1 > labelType) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only density is checked and sent, and its valid range is 1 to 15 inclusive.
        if (15 >= density && 1 <= density) {
            // version plays no part in the check or the instruction.
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
        } else {
            return -3;
        }
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike the other setters, no trailing false flag is passed to DataSend here.
        return DataSend.setPrintMode(printMode, outputStream, inputStream, callback);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only 1 to 4 inclusive are sent; for example 0 or 5 return -3.
        if (4 >= time && 1 <= time) {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
        } else {
            return -3;
        }
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset so that the first progress value of this upgrade is always reported, and the
        // cancel here on the caller's thread, so only a cancel issued after this call stops it.
        lastProgress = 0;
        upgradeCancelled = false;
        // transferFirmware compares crc with the CRC string of firmwareData. Each reply
        // wait can block for about 5 seconds, so the upgrade runs on its own thread.
        UpgradeThread thread = new UpgradeThread(softwareVersion, firmwareData,
                crc, outputStream, inputStream, callback);
        // The method returns at once; success, failure and progress arrive only through the
        // callback on the upgrade thread.
        thread.start();
    }

    /**
     * 升级线程
     */
    public class UpgradeThread extends Thread {
        /**
         * The arguments are captured at construction and handed unchanged to upgradeFirmware when
         * the thread runs.
         */
        public final String softwareVersion;
        public byte[] firmwareData;
        public final String crc;
        public final    OutputStream outputStream;
        public final  InputStream inputStream;
        public final  UpDateDeviceSoftWareCallback callback;

        public UpgradeThread(String softwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.softwareVersion = softwareVersion;
            this.firmwareData = firmwareData;
            this.crc = crc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable target, so super.run() does nothing and all
            // the work is in upgradeFirmware.
            super.run();
            upgradeFirmware(softwareVersion, firmwareData, crc,
                    outputStream, inputStream, callback);
        }
    }

    /**
     * 执行固件升级
     */
    public final void upgradeFirmware(String softwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        //固件数据为空时结束升级
        if (firmwareData == null) {
            // A missing image reports error 4, the same code as a CRC mismatch, and nothing is
            // sent to the printer.
            PrintStateManager.getInstance().setUpgradeFinished(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // The upgrade request carries softwareVersion; the other version strings from
        // setUpdateFirmwareRequest are not used.
        byte[] gradeRequest = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        //升级判断
        handleUpdateResponse(crc, outputStream, inputStream, callback, firmwareData, gradeRequest);
    }

    /**
     * 处理升级响应
     */
    public final void handleUpdateResponse(String crc, OutputStream outputStream,
                                      InputStream inputStream,
                                      UpDateDeviceSoftWareCallback callback,
                                      byte[] firmwareData, byte[] gradeRequest) {
        //升级线程被打断时候的处理
        if (upgradeCancelled) {
            // A cancel seen before the request goes out ends the upgrade with no callback at all.
            PrintStateManager.getInstance().setUpgradeFinished(true);
            return;
        }

        byte[] gradeResponse = DataSend.updateDeviceSoftwareVersionInstructionSend(gradeRequest, outputStream, inputStream);
        // The replies are checked in order and the first match wins. Check variant 0 starts the
        // transfer, variant 1 or the failed marker reports error 5, and anything else, including
        // no recognised reply, reports error 6.
        if (DataCheck.isContainData(gradeResponse, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmware(crc, outputStream, inputStream, callback, firmwareData);
        } else if (DataCheck.isContainData(gradeResponse, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrintStateManager.getInstance().setUpgradeFinished(true);
            callback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(gradeResponse, FibocomConstants.INSTRUCTION_FAILED)) {
            PrintStateManager.getInstance().setUpgradeFinished(true);
            callback.onUpdateAbnormal(5);
        } else {
            PrintStateManager.getInstance().setUpgradeFinished(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 传输固件数据
     */
    public final void transferFirmware(String crc, OutputStream outputStream,
                                  InputStream inputStream,
                                  UpDateDeviceSoftWareCallback callback,
                                  byte[] firmwareData) {
        // The full image length is the denominator for progress and the limit that
        // parseProgressFrame compares against.
        int length = firmwareData.length;
        // crc must equal the CRC string of firmwareData, ignoring case. A mismatch aborts with error 4
        // before the printer is polled.
        if (!crc.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(firmwareData))) {
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setUpgradeFinished(true);
            return;
        }
        // ret records how the transfer loop ended: 1 success, 2 cancelled, 3 bad frame or no
        // reply, 4 transfer failure. The switch after the loop maps it to callbacks.
        int ret = 0;
        // Default 20-byte buffer, replaced by one of a frame's 13 bytes at the first and second
        // replies; readFrame waits for the rest of a frame arriving in pieces. Reads inside the
        // loop reuse it.
        byte[] data = new byte[20];
        try {
            int tempLength = 0;
            boolean dataFlag = false;
            // Polls up to 100 times with 50 ms sleeps, about 5 seconds, for the printer's first
            // frame after the upgrade request was accepted.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    tempLength = inputStream.available();
                    dataFlag = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt is caught and only printed. The sleep clears the thread's
                    // interrupt status, so interrupting the thread does not stop the upgrade; only
                    // upgradeCancelled does.
                    e.printStackTrace();
                }
            }
            if (dataFlag) {
                // tempLength holds a second available() reading taken right after the first one,
                // so the buffer is normally switched to 13 bytes here.
                if (tempLength > 0) {
                    data = new byte[13];
                }
                DataSend.readFrame(inputStream, data);
                PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(data));
                // Handshake: the printer first asks for the file CRC, and the CRC frame built from
                // crc is sent back. The reply to that frame must be the first progress frame.
                if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(FibocomConstants.FILE_CRC_SEND))) {
                    // The stream is cleared before the CRC frame is written, so leftover bytes are
                    // not read as its reply.
                    DataSend.clearStream(inputStream, data);
                    byte[] crcDataFrame = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    outputStream.write(crcDataFrame);
                    PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(crcDataFrame));

                    boolean dataFlag3 = false;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            tempLength = inputStream.available();
                            dataFlag3 = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // No reply to the CRC frame within about 5 seconds reports error 6 without
                    // entering the transfer loop.
                    if (dataFlag3) {
                        if (tempLength > 0) {
                            data = new byte[13];
                        }
                        DataSend.readFrame(inputStream, data);
                        PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(data));
                        // Each pass parses the frame now in data. Result 0 sends the next packet
                        // with mode 0, result 1 sends the final packet with mode 1, and -1 falls
                        // through to ret 3.
                        while (true) {
                            // 用户主动取消升级 固件发送发送完成中断情况
                            if (upgradeCancelled) {
                                ret = 2;
                                break;
                            }
                            // parseProgressFrame reads data[0] to data[12] of the 13-byte buffer.
                            int result = parseProgressFrame(data, length, callback);
                            if (result == 0) {
                                // The packet is built from the progress frame itself plus the
                                // whole image, so what is sent follows the position the printer
                                // reported rather than a local counter.
                                List<Byte> sendTempOne = DataGenerator.generateSendInstructionWithCrc(data, 0, firmwareData, length);

                                int size = sendTempOne.size();
                                byte[] sendData = new byte[size];

                                // The List<Byte> is unboxed into a byte array because
                                // OutputStream.write takes bytes.
                                for (int i = 0; i < size; i++) {
                                    sendData[i] = sendTempOne.get(i);
                                }
                                DataSend.clearStream(inputStream, data);
                                outputStream.write(sendData);
                                PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(sendData));

                                boolean dataFlag2 = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        // In-loop reads reuse the same buffer, so each new frame
                                        // overwrites the one just parsed.
                                        DataSend.readFrame(inputStream, data);
                                        PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(data));
                                        dataFlag2 = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A reply loops back to be parsed. No reply within about 5 seconds
                                // falls out of this branch to ret 3.
                                if (dataFlag2) {
                                    continue;
                                }
                            } else if (result == 1) {
                                // This branch is reached once the reported position covers the
                                // whole image.
                                List<Byte> bytes = DataGenerator.generateSendInstructionWithCrc(data, 1, firmwareData, length);

                                int size = bytes.size();
                                byte[] sendData = new byte[size];

                                for (int i = 0; i < size; i++) {
                                    sendData[i] = bytes.get(i);
                                }

                                DataSend.clearStream(inputStream, data);
                                outputStream.write(sendData);
                                PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(sendData));

                                boolean dataFlag2 = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        DataSend.readFrame(inputStream, data);
                                        PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(data));
                                        dataFlag2 = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (dataFlag2) {
                                    // The success marker triggers the reboot instruction and ends
                                    // the loop with ret 1.
                                    if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(FibocomConstants.FILE_CRC_SEND_SUCCESS))) {
                                        DataSend.clearStream(inputStream, data);
                                        byte[] sendEnterInstruction = DataGenerator.generateCyclicRedundancyCheck(FibocomConstants.ENTER_REBOOT);
                                        outputStream.write(sendEnterInstruction);
                                        PrintLogger.log("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级完成-write打印机数据:" + ByteUtil.toHexLog(sendEnterInstruction));
                                        ret = 1;
                                        break;
                                    } else if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(FibocomConstants.FILE_TRANSFAIL))) {

                                        // The transfer-failure marker ends the loop with ret 4,
                                        // which the switch reports as error 4.
                                        ret = 4;
                                        break;
                                    }
                                    // Any other frame goes back to the top of the loop. A progress
                                    // frame that still parses as 1 sends the final packet again,
                                    // and a frame that does not parse gives ret 3.
                                    continue;
                                }
                            }
                            // 帧无效或等待应答超时
                            ret = 3;
                            break;
                        }
                        // Cancellation, case 2, finishes without a callback. ret 4, and any value
                        // not listed, reports error 4. The callback comes before or after
                        // setUpgradeFinished depending on the branch.
                        switch (ret) {
                            case 1:
                                PrintStateManager.getInstance().setUpgradeFinished(true);
                                callback.onUpgradeSuccess();
                                break;
                            case 2:
                                PrintStateManager.getInstance().setUpgradeFinished(true);
                                break;
                            case 3:
                                callback.onUpdateAbnormal(6);
                                PrintStateManager.getInstance().setUpgradeFinished(true);
                                break;
                            default:
                                callback.onUpdateAbnormal(4);
                                PrintStateManager.getInstance().setUpgradeFinished(true);
                                break;
                        }
                    } else {
                        PrintStateManager.getInstance().setUpgradeFinished(true);
                        callback.onUpdateAbnormal(6);
                    }
                } else {
                    // The first frame was not the file-CRC request, so the handshake is abandoned
                    // with error 6.
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setUpgradeFinished(true);
                }
            } else {
                PrintStateManager.getInstance().setUpgradeFinished(true);
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from the polls, reads or writes ends the upgrade with error 6.
            PrintStateManager.getInstance().setUpgradeFinished(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 解析进度帧
     */
    public final int parseProgressFrame(byte[] data, int totalLength,
                                   UpDateDeviceSoftWareCallback callback) {
        // Bytes 2 to 6 of the frame are the input for the check value that must appear in bytes 7
        // to 10.
        byte[] progressData = new byte[5];
        progressData[0] = data[2];
        progressData[1] = data[3];
        progressData[2] = data[4];
        progressData[3] = data[5];
        progressData[4] = data[6];
        byte[] pro = DataGenerator.generateCyclicRedundancyCheckInstruction(progressData);
        // The frame must be 55 55 9A at bytes 0 to 2 and AA AA at bytes 11 to 12, and bytes 7 to
        // 10 must equal the four bytes from generateCyclicRedundancyCheckInstruction of bytes 2 to
        // 6. Any mismatch returns -1.
        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 &&
                data[2] == (byte) 0x9A && data[11] == (byte) 0xAA &&
                data[12] == (byte) 0xAA && data[7] == pro[0] &&
                data[8] == pro[1] && data[9] == pro[2] && data[10] == pro[3]
        ) {
            // The block count is big-endian in bytes 3 and 4. For example 0x01 and 0x02 give 1 ×
            // 256 + 2 = 258, which is then multiplied by FW_BLOCK_SIZE to get bytes done.
            int res = (ByteUtil.byte2int(data[3])) * (256) + (ByteUtil.byte2int(data[4]));
            int value = (res) * PrinterConstants.FW_BLOCK_SIZE;
            double completed = (double) (value) / totalLength;
            DecimalFormat myformat = new DecimalFormat("#.00");
            myformat.format(completed);

            // The percent is truncated, not rounded. For example 50,000 bytes done of 200,000
            // gives 0.25, which becomes 25.
            int percent = (int) (completed * 100);
            // A percent equal to the previous one, including 0 right after
            // setUpdateFirmwareRequest resets lastProgress, is not reported.
            if (lastProgress != percent) {
                lastProgress = percent;
                callback.onUpgradeProgress(String.valueOf(percent));
            }
            // 0 means more data is needed. 1 means the reported position has reached or passed the
            // image length, which can happen when the last block is partial.
            return value < totalLength ? 0 : 1;
        }
        return -1;
    }

    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // The main control panel upgrade is always refused with error 2. No thread starts and the
        // upgrade-finished flag is not touched.
        callback.onUpdateAbnormal(2);
    }


}
