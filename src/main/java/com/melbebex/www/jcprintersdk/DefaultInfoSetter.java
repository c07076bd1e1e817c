/*
 * Implements the printer setter interface: a firmware upgrade that runs on its own thread, plus
 * settings that are either passed to DataSend or answered with a fixed code. A request resets the
 * progress and cancel state, then starts a thread. The thread checks the image, sends a version
 * handshake and, once the printer accepts, waits for the printer to ask for the CRC and sends it.
 * It then answers each progress frame with the next block until the printer reports completion or
 * a firmware check failure. Each branch that ends the upgrade marks it finished in
 * PrintStateManager; failures also report an onUpdateAbnormal code, and a cancel ends it without a
 * callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class DefaultInfoSetter implements PrinterInfoSetter {

    /**
     * Static, so a cancel reaches every instance's running upgrade. It is reset when an upgrade
     * is requested, on the caller's thread, so a cancel issued once the request returns stops it.
     */
    public static volatile boolean cancelRequested = false;
    /**
     * Last percentage passed to onUpgradeProgress. It is reset to 0 on each request, so a first
     * frame that works out to 0% is not reported.
     */
    public int lastProgress;

    /**
     * Carries the request's arguments so the upgrade runs off the caller's thread. As an inner
     * class it shares lastProgress and the parsing methods of the DefaultInfoSetter that created
     * it.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String targetVersion;
        public byte[] updateBytes;
        public final String crcValue;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback;

        public FirmwareUpdateThread(String softwareVersion, String hardwareVersion, String targetVersion, byte[] updateBytes, String crcValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback) {
            this.softwareVersion = softwareVersion;
            this.targetVersion = targetVersion;
            this.hardwareVersion = hardwareVersion;
            this.updateBytes = updateBytes;
            this.crcValue = crcValue;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.mUpDateDeviceSoftWareCallback = mUpDateDeviceSoftWareCallback;
        }

        @Override
        public void run() {
            // With no target Runnable, Thread.run does nothing, so all the work is in the call
            // below.
            super.run();
            startFirmwareUpdate(softwareVersion, hardwareVersion, targetVersion, updateBytes, crcValue, outputStream, inputStream, mUpDateDeviceSoftWareCallback);
        }
    }

    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] updateBytes, String crcValue,
                                         OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback) {
        lastProgress = 0;
        cancelRequested = false;
        // start returns at once, so the caller learns the outcome only through the callback.
        new FirmwareUpdateThread(softwareVersion, hardwareVersion, targetVersion, updateBytes, crcValue, outputStream, inputStream, mUpDateDeviceSoftWareCallback).start();
    }

    /**
     * Checks the inputs before anything is written to the printer; both failures here report code
     * 4. targetVersion and hardwareVersion are only carried along to this point.
     */
    public final void startFirmwareUpdate(String softwareVersion, String hardwareVersion, String targetVersion, byte[] updateBytes, String crcValue, OutputStream outputStream, InputStream inputStream,
                                          UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback) {

        if (updateBytes == null) {
            PrintStateManager.getInstance().setUpdateFinished(true);
            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }

        // The instruction is built from softwareVersion alone; a null result means it could not be
        // built, and the upgrade ends before any I/O.
        byte[] versionIntructionBytes = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        if (versionIntructionBytes == null) {
            PrintStateManager.getInstance().setUpdateFinished(true);
            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }

        sendUpdateHandshake(crcValue, outputStream, inputStream, mUpDateDeviceSoftWareCallback, updateBytes, versionIntructionBytes);
    }

    public final void sendUpdateHandshake(String crcValue, OutputStream outputStream, InputStream inputStream,
                                          UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback, byte[] updateBytes, byte[] versionIntructionBytes) {
        // A cancel issued before the handshake ends the upgrade without sending anything and
        // without a callback.
        if (cancelRequested) {
            PrintStateManager.getInstance().setUpdateFinished(true);
            return;
        }

        // Sends the version instruction and takes the printer's reply. That reply picks the path:
        // the check frame built for 0 leads to the data transfer; the one built for 1, or the
        // rejected response, reports code 5; anything else, including no reply, reports code 6.
        byte[] receivedData = DataSend.updateDeviceSoftwareVersionInstructionSend(versionIntructionBytes, outputStream, inputStream);
        if (DataCheck.isContainData(receivedData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwareData(crcValue, outputStream, inputStream, mUpDateDeviceSoftWareCallback, updateBytes);
        } else if (DataCheck.isContainData(receivedData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrintStateManager.getInstance().setUpdateFinished(true);
            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else {
            if (DataCheck.isContainData(receivedData, PrinterConstants.UPDATE_REJECTED_RESPONSE)) {
                PrintStateManager.getInstance().setUpdateFinished(true);
                mUpDateDeviceSoftWareCallback.onUpdateAbnormal(5);
            } else {
                LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
                PrintStateManager.getInstance().setUpdateFinished(true);
                mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            }
        }
    }

    /**
     * Runs the transfer in three phases: a local CRC check, a CRC exchange, and a block loop
     * driven by the progress frames the printer sends back. Each wait in every phase polls
     * available() up to 100 times at 50 ms, about five seconds.
     */
    public final void sendFirmwareData(String crcValue, OutputStream outputStream, InputStream inputStream,
                                       UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback, byte[] updateBytes) {
        // Denominator for the progress percentage, and the length passed to the block generator.
        int total = updateBytes.length;

        String crcAdjust = DataGenerator.generateCyclicRedundancyCheckValue(updateBytes);
        // The caller's CRC must match the one computed over the image, ignoring letter case. On a
        // mismatch code 4 is reported and nothing further is sent, even though the printer has
        // already accepted the handshake.
        if (!crcValue.equalsIgnoreCase(crcAdjust)) {
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳："
                    + PrintStateManager.getInstance().getHeartbeatStatus());
            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setUpdateFinished(true);
            return;
        }

        try {
            boolean dataReceived = false;
            // Starts at 20 bytes and is replaced by an array of exactly the available size when
            // the printer has data. Later reads in the block loop reuse whatever size it has by
            // then.
            byte[] receivedData = new byte[20];
            byte[] checkBytes;
            List<Byte> mList;
            int size;
            int count;
            int available = 0;
            int state = 0;
            int tryCount = 100;

            // 等待打印机请求 CRC 校验值（最多 100 次，每次 50ms）
            while (tryCount-- > 0) {
                if (inputStream.available() > 0) {
                    dataReceived = true;
                    // available() is read again here, so the buffer is sized to everything that
                    // has arrived by now, not only the first bytes seen.
                    available = inputStream.available();
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (dataReceived) {
                if (available > 0) {
                    receivedData = new byte[available];
                }
                inputStream.read(receivedData);
                PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(receivedData));

                // The printer must ask for the CRC first. Any other first message ends the upgrade
                // with code 6.
                if (DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_REQUEST))) {
                    DataSend.clearStream(inputStream, receivedData);
                    // Sends the caller's crcValue, which the check above has already shown equals
                    // the locally computed value.
                    byte[] bytesUpdateData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crcValue);
                    outputStream.write(bytesUpdateData);
                    PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(bytesUpdateData));
                    DataSend.clearStream(inputStream, receivedData);

                    dataReceived = false;
                    size = 0;
                    tryCount = 100;
                    // The same five-second budget applies to the printer's answer to the CRC. That
                    // answer becomes the first progress frame the loop below parses.
                    while (tryCount-- > 0) {
                        if (inputStream.available() > 0) {
                            dataReceived = true;
                            size = inputStream.available();
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dataReceived) {
                        if (size > 0) {
                            receivedData = new byte[size];
                        }
                        inputStream.read(receivedData);
                        PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(receivedData));

                        // 按打印机回传的进度帧分段发送固件数据
                        // state: 0 继续, 1 成功, 2 取消, 3 通讯异常, 4 固件校验失败
                        do {
                            // Cancel is checked once per block, so it takes effect between blocks.
                            // State 2 leaves the loop with no callback.
                            if (cancelRequested) {
                                state = 2;
                                break;
                            }
                            // 0 means more blocks remain, 1 means the reported offset has reached
                            // total, and -1 means the frame did not parse.
                            int frameResult = parseProgressFrame(receivedData, total, mUpDateDeviceSoftWareCallback);
                            if (frameResult == 0) {
                                // Mode 0 builds an ordinary block from the received frame, the
                                // image and its length.
                                mList = DataGenerator.generateSendInstructionWithCrc(receivedData, 0, updateBytes, total);
                                count = mList.size();
                                checkBytes = new byte[count];
                                // Copies the generated List<Byte> into an array for a single
                                // write.
                                for (int i = 0; i < count; i++) {
                                    checkBytes[i] = mList.get(i);
                                }
                                DataSend.clearStream(inputStream, receivedData);
                                outputStream.write(checkBytes);
                                PrintLog.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(checkBytes));
                                dataReceived = false;
                                count = 100;
                                while (count-- > 0) {
                                    if (inputStream.available() > 0) {
                                        dataReceived = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (dataReceived) {
                                    // Reads into the current buffer without resizing it. The next
                                    // pass parses this reply as a progress frame.
                                    inputStream.read(receivedData);
                                    PrintLog.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(receivedData));
                                } else {
                                    // No reply within five seconds ends the loop as a
                                    // communication failure.
                                    state = 3;
                                }
                            } else if (frameResult == 1) {
                                // Mode 1 builds the block sent once the printer's count has
                                // reached total; the printer's answer is then checked for
                                // completion instead of progress.
                                mList = DataGenerator.generateSendInstructionWithCrc(receivedData, 1, updateBytes, total);
                                count = mList.size();
                                checkBytes = new byte[count];
                                for (int i = 0; i < count; i++) {
                                    checkBytes[i] = mList.get(i);
                                }
                                DataSend.clearStream(inputStream, receivedData);
                                outputStream.write(checkBytes);
                                PrintLog.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(checkBytes));
                                dataReceived = false;
                                count = 100;
                                while (count-- > 0) {
                                    if (inputStream.available() > 0) {
                                        dataReceived = true;
                                        inputStream.read(receivedData);
                                        PrintLog.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(receivedData));

                                        // On completion the acknowledgement is written before
                                        // state 1 ends the loop, so the printer receives it before
                                        // onUpgradeSuccess runs.
                                        if (DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE))) {
                                            DataSend.clearStream(inputStream, receivedData);
                                            checkBytes = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE_ACK);
                                            outputStream.write(checkBytes);
                                            state = 1;
                                        } else if (DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.FIRMWARE_CHECK_FAILED))) {
                                            state = 4;
                                        }
                                        // Any reply ends the wait. A reply that is neither
                                        // completion nor failure leaves state at 0, so the loop
                                        // parses it as a progress frame.
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!dataReceived) {
                                    state = 3;
                                }
                            } else {
                                // A frame that fails to parse, from a bad marker, a bad check or a
                                // short buffer, ends the upgrade as a communication failure.
                                state = 3;
                            }
                        } while (state != 1 && state != 3 && state != 4);

                        // The final state maps to the outcome: 1 reports success, 2 (cancel) only
                        // marks the update finished, 3 reports code 6, and 4 reports code 4.
                        if (state == 1) {
                            PrintStateManager.getInstance().setUpdateFinished(true);
                            mUpDateDeviceSoftWareCallback.onUpgradeSuccess();
                        } else if (state == 2) {
                            PrintStateManager.getInstance().setUpdateFinished(true);
                        } else if (state == 3) {
                            PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
                            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                            PrintStateManager.getInstance().setUpdateFinished(true);
                        } else {
                            PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
                            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                            PrintStateManager.getInstance().setUpdateFinished(true);
                        }
                    } else {
                        PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
                        PrintStateManager.getInstance().setUpdateFinished(true);
                        mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    }
                } else {
                    PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
                    mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setUpdateFinished(true);
                }
            } else {
                // No reply within five seconds after the handshake was accepted also reports code
                // 6.
                PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
                PrintStateManager.getInstance().setUpdateFinished(true);
                mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + PrintStateManager.getInstance().getHeartbeatStatus());
            PrintStateManager.getInstance().setUpdateFinished(true);
            mUpDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * A frame is valid when bytes 0 to 1 are 0x55, byte 2 is 0x9A, bytes 11 to 12 are 0xAA, and
     * bytes 7 to 10 equal the check generated from bytes 2 to 6. Bytes 3 and 4 form a block count,
     * high byte first. The method reports progress only when the percentage changes.
     */
    public final int parseProgressFrame(byte[] frameByte, int total, UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback) {
        // Rejects a null or short buffer before indexing, so a truncated reply is treated as a bad
        // frame rather than throwing.
        if (frameByte == null || frameByte.length < 13) {
            return -1;
        }
        byte[] checkByte = new byte[]{frameByte[2], frameByte[3], frameByte[4], frameByte[5], frameByte[6]};
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(checkByte);
        if (frameByte[0] == (byte) 0x55 &&
                frameByte[1] == (byte) 0x55 &&
                frameByte[2] == (byte) 0x9A &&
                frameByte[11] == (byte) 0xAA &&
                frameByte[12] == (byte) 0xAA &&
                frameByte[7] == crc[0] &&
                frameByte[8] == crc[1] &&
                frameByte[9] == crc[2] &&
                frameByte[10] == crc[3]) {

            // Example: byte 3 = 0x01 and byte 4 = 0x02 give 1 * 256 + 2 = 258 blocks, times
            // FW_BLOCK_SIZE.
            int sentBytes = (ByteUtil.byte2int(frameByte[3]) * 256 +
                    ByteUtil.byte2int(frameByte[4])) * PrinterConstants.FW_BLOCK_SIZE;
            double ratio = (double) sentBytes / total;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(ratio);
            // The cast truncates. If total is ten blocks and the frame reports three, the ratio is
            // 0.3 and the percent is 30; a ratio of 0.999 gives 99. A count past total gives more
            // than 100.
            int percent = (int) (ratio * 100);
            if (lastProgress != percent) {
                lastProgress = percent;
                mUpDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(percent));
            }
            // Reaching or passing total marks the last block. With an empty image, total is 0, so
            // any valid frame counts as the last one.
            if (sentBytes >= total) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Seen by a running upgrade before the handshake is sent, or at the start of each block.
        cancelRequested = true;
    }

    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String hardwareVersion, String targetVersion, byte[] updateBytes, String crcValue,
                                           OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback mUpDateDeviceSoftWareCallback) {
        // Reports code 2 at once on the caller's thread, without I/O and without touching
        // PrintStateManager.
        mUpDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public int setPrinterLanguage(int printerLanguageType, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return -3;
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // Only mode 1 is accepted. It returns 0 without sending anything to the printer.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public int setBluetoothVoice(int bluetoothVoiceStatus, OutputStream outputStream, InputStream inputStream) {
        // Forwarded with no range check, unlike density and auto shutdown time.
        return DataSend.setBluetoothVoiceSend(bluetoothVoiceStatus, outputStream, inputStream);
    }

    @Override
    public int setDeviceVoice(int deviceVoiceStatus, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setDeviceVoiceSend(deviceVoiceStatus, outputStream, inputStream);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, mCallback, false);
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // Returns 0 without sending anything, whatever level is given.
        return 0;
    }

    @Override
    public int setPrinterDensity(String version, int printerDensity, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // Only densities 1 to 5 are sent. For example, 6 or 0 returns -3 before any I/O.
        if (printerDensity > 5 || printerDensity < 1) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(printerDensity, outputStream, inputStream, mCallback, false);
        }
    }

    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return DataSend.printerAntiSetterSend(antiLevel, outputStream, inputStream, mCallback);
    }

    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // Only values 1 to 4 are sent; anything else returns -3 without I/O.
        if (printerAutoShutDownTime > 4 || printerAutoShutDownTime < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, outputStream, inputStream, mCallback, false);
        }
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // version is not passed on.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, mCallback, false);
    }

    @Override
    public int setPositioningCalibration(int positioningCalibrationDimension, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibrationDimension, outputStream, inputStream, mCallback, false);
    }

    @Override
    public int setKeyFunction(int whichKey, int buttonFunction, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        return -3;
    }
}
