/*
 * Implements the printer settings interface for one printer model, mostly by range-checking a
 * value and handing it to DataSend, or by returning -3 when a setting is refused. A firmware
 * upgrade runs on a FirmwareUpgradeThread: upgradeFirmware builds the start instruction,
 * performUpgradeHandshake sends it and reads the printer's answer, and transferFirmware checks the
 * file CRC, sends it, then sends blocks as the printer's 13-byte frames ask for them. checkCrc
 * validates each frame, turns its block index into a progress percentage and chooses between
 * sending more data and the final step. The static isUpdateCancel flag and the progress field are
 * shared between the caller's thread and the upgrade thread. Each ending of the upgrade handled
 * here marks the device ready through PrintStateManager, and most of them also report a code
 * through the callback.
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

/**
 * 类描述：
 * 打印机升级设置类
 */
public class FirmwareUpgradePrinterInfoSetter implements PrinterInfoSetter {

    /**
     * 打印机型号
     */
    public int printerModel;

    /**
     * 构造方法
     *
     * @param printerModel 打印机型号
     */
    public FirmwareUpgradePrinterInfoSetter(int printerModel) {
        // The model decides which checks apply: setLabelType range-checks only below 2, and both
        // voice setters refuse model 0.
        this.printerModel = printerModel;
    }

    /**
     * 打印机升级是否已取消
     */
    public static volatile boolean isUpdateCancel;

    /**
     * 打印机升级请求
     */
    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardWareVersion, String versionNumber, byte[] otaFile, String crc, OutputStream out, InputStream in, UpDateDeviceSoftWareCallback callback) {
        // Progress and the cancel are reset here, on the caller's thread, so a new upgrade reports
        // from scratch and a cancel made once this returns stops it. The work then runs on its own
        // thread, and this call returns at once.
        progress = 0;
        isUpdateCancel = false;
        // The thread is an inner, non-static class, so it runs this instance's methods and updates
        // this instance's progress field; no reference to it is kept, so callers learn the outcome
        // only through the callback.
        new FirmwareUpgradeThread(softwareVersion, hardWareVersion, versionNumber, otaFile,
                crc, out, in, callback).start();
    }

    /**
     * 升级线程
     */
    public class FirmwareUpgradeThread extends Thread {
        /**
         * The request arguments are stored so that run can pass the same values to
         * upgradeFirmware; otaFile is the only field not declared final.
         */
        public final String softwareVersion;
        public final String hardWareVersion;
        public final String versionNumber;
        public byte[] otaFile;
        public final String crc;
        public final OutputStream out;
        public final InputStream in;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpgradeThread(String softwareVersion, String hardWareVersion, String versionNumber, byte[] otaFile,
                              String crc, OutputStream out, InputStream in, UpDateDeviceSoftWareCallback callback) {
            this.softwareVersion = softwareVersion;
            this.hardWareVersion = hardWareVersion;
            this.otaFile = otaFile;
            this.versionNumber = versionNumber;
            this.crc = crc;
            this.out = out;
            this.in = in;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // All callbacks of an upgrade, including progress, success and error codes, are
            // therefore made on this worker thread and not on the thread that made the request.
            upgradeFirmware(softwareVersion, hardWareVersion, versionNumber, otaFile, crc, out, in, callback);
        }
    }

    /**
     * 打印机升级取消请求
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Because the flag is static and volatile, a cancel reaches a running upgrade of any
        // instance. The worker reads it only before the handshake and at the top of each transfer
        // pass, so a cancel made during a wait of up to about five seconds takes effect after that
        // wait. Cancelling reports no callback; the device is only marked ready.
        isUpdateCancel = true;
    }

    @Override
    public int setPrinterSpeed(int printerSpeedLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // -3 is returned straight away and nothing is written to the stream; setAntiLevel,
        // setLabelMaterial, setVolumeLevel, setPrinterLanguage, setPrinterTime and setKeyFunction
        // do the same.
        return -3;
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only mode 1 is accepted, and it returns 0 without sending anything to the printer.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterAutoShutDownTime(int selfShutdownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts 1 to 4 inclusive, so 0 and 5 both get -3; otherwise the result of DataSend is
        // returned unchanged.
        if (selfShutdownTime > 4 || selfShutdownTime < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(selfShutdownTime, outputStream, inputStream, callback, false);
        }
    }

    @Override
    public int setPrinterDensity(String version, int printConcentration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts -2 to 5 inclusive, so -3 and 6 are refused without sending anything.
        if (printConcentration > 5 || printConcentration < -2) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(printConcentration, outputStream, inputStream, callback, false);
        }
    }

    @Override
    public int setLabelType(int labelPaperType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // For models 0 and 1 the accepted types are 1, 2, 3 and 5; for models 2 and above any
        // value, including 0 or negatives, goes to the printer unchecked.
        if (printerModel < 2) {
            if (labelPaperType == 4) {
                return -3;
            }
            if (labelPaperType > 5) {
                return -3;
            }
            if (labelPaperType < 1) {
                return -3;
            }
        }

        return DataSend.printerLabelSetterInstructionSend(labelPaperType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setAntiLevel(int antiprint, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int keypadVolume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setDeviceVoice(int voiceIndex, OutputStream outputStream, InputStream inputStream) {
        // Model 0 gets -3; any other model sends voiceIndex without a range check.
        if (printerModel == 0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(voiceIndex, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int bluetoothVoice, OutputStream outputStream, InputStream inputStream) {
        // Same rule as setDeviceVoice: only model 0 is refused, and the value itself is not
        // checked.
        if (printerModel == 0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(bluetoothVoice, outputStream, inputStream);
    }

    @Override
    public int setPositioningCalibration(int referencePointType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // referencePointType is passed on without a range check, for every model.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(referencePointType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reset takes no parameter and is sent for every model.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public int setKeyFunction(int keyIndex, int keyValue, OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * sdk给予蓝牙连接配网信息
     *
     * @param ssId     wifi用户名
     * @param password wifi密码
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssId, String password, OutputStream out, InputStream in, Callback callback) {
        // The network details are not sent; the call always returns -3.
        return -3;
    }

    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String hardWareVersion, String versionNumber, byte[] otaFile, String crc, OutputStream out, InputStream in, UpDateDeviceSoftWareCallback callback) {
        // The main control panel upgrade is refused on the caller's thread with code 2, before any
        // stream is used and without changing the device-ready state.
        callback.onUpdateAbnormal(2);
    }

    /**
     * Does nothing, and in particular does not set isUpdateCancel, so it cannot stop a firmware
     * upgrade started by setUpdateFirmwareRequest.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * 打印机固件升级
     */
    public final void upgradeFirmware(String softwareVersion, String hardWareVersion, String versionNumber,
                                 byte[] otaFile, String crc, OutputStream out, InputStream in,
                                 UpDateDeviceSoftWareCallback callback) {
        // A missing file or a version with no upgrade instruction reports 4, and the device is
        // marked ready again.
        if (otaFile == null) {
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // The start instruction is built from softwareVersion alone.
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        if (updateFirmwareInstruction == null) {
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // From here on the whole exchange runs synchronously on the upgrade thread.
        performUpgradeHandshake(crc, out, in, callback, otaFile, updateFirmwareInstruction);
    }

    /**
     * 升级握手测试
     */
    public final void performUpgradeHandshake(String crc, OutputStream out, InputStream in,
                                         UpDateDeviceSoftWareCallback callback, byte[] otaFile,
                                         byte[] updateFirmwareInstruction) {
        // A cancel before the handshake ends the upgrade silently: nothing is sent and no callback
        // is made.
        if (isUpdateCancel) {
            PrintStateManager.getInstance().setDeviceReady(true);
            return;
        }
        // The reply is matched in order: check pattern 0 leads to the transfer, check pattern 1 or
        // the refused response reports 5, and anything else, including no reply, is logged as a
        // timeout and reports 6.
        byte[] updateFirmwareStartResponse = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, out, in);
        if (DataCheck.isContainData(updateFirmwareStartResponse, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmware(crc, out, in, callback, otaFile);
        } else if (DataCheck.isContainData(updateFirmwareStartResponse, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(updateFirmwareStartResponse, PrinterConstants.UPGRADE_REFUSED_RESPONSE)) {
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(5);
        } else {
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 传输固件
     */
    public final void transferFirmware(String crc, OutputStream out, InputStream in,
                                  UpDateDeviceSoftWareCallback callback, byte[] otaFile) {
        // The file length drives both the progress percentage and the end of the data phase in
        // checkCrc.
        int totalLength = otaFile.length;
        // crc must equal the CRC of otaFile, compared case-insensitively. A mismatch reports
        // 4 before any byte is sent to the printer.
        if (!crc.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(otaFile))) {
            PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
            callback.onUpdateAbnormal(4);
            // On this path the callback runs before the device is marked ready, whereas in
            // upgradeFirmware the ready flag is set first.
            PrintStateManager.getInstance().setDeviceReady(true);
            return;
        }
        try {
            // inputStreamBytes starts empty and readData starts at 20 bytes; both are replaced by
            // a 13-byte frame once the printer sends data.
            byte[] inputStreamBytes = new byte[0];
            byte[] readData = new byte[20];
            boolean isAvailableFlag = false;
            // 最多检测100次
            int timeout = 100;
            // Up to 100 polls 50 ms apart, so about five seconds. An interrupt is only printed and
            // polling goes on, so interrupting the thread does not end the wait.
            while (timeout-- > 0) {
                if (in.available() > 0) {
                    isAvailableFlag = true;
                    // A frame is 13 bytes; readFrame waits for the rest of one arriving in pieces.
                    readData = new byte[13];
                    break;
                }
                //50毫秒检测一次
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isAvailableFlag) {
                DataSend.readFrame(in, readData);
                inputStreamBytes = readData;
                PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(inputStreamBytes));
                // The first frame must be the printer's CRC request. Stale input is cleared, then
                // the crc string is sent in the printer's instruction format; any other first
                // frame reports 6.
                if (DataCheck.isContainData(inputStreamBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_REQUEST))) {
                    DataSend.clearStream(in, inputStreamBytes);
                    byte[] data = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    out.write(data);
                    PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据:" + ByteUtil.toHexLog(data));
                    boolean isResponseOk = false;
                    // A second wait of about five seconds; if the printer sends nothing after the
                    // CRC, the else branch reports 6.
                    int timeout2 = 100;
                    while (timeout2-- > 0) {
                        if (in.available() > 0) {
                            isResponseOk = true;
                            readData = new byte[13];
                            break;
                        }
                        //50毫秒检测一次
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isResponseOk) {
                        DataSend.readFrame(in, readData);
                        inputStreamBytes = readData;
                        PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(inputStreamBytes));
                        // State machine: each pass checks the cancel flag, then classifies the
                        // latest frame with checkCrc, where 0 sends the next block, 1 sends the
                        // final data and waits for confirmation, and -1 ends with state 3.
                        boolean tag = true;
                        //升级状态 0 继续更新 1 更新完成 2 停止更新 3 通讯异常 4 校验失败
                        int upgradeState = 0;
                        List<Byte> bytes;
                        int lengthCount;
                        while (tag) {
                            if (isUpdateCancel) {
                                upgradeState = 2;
                                tag = false;
                                continue;
                            }
                            switch (checkCrc(inputStreamBytes, totalLength, callback)) {
                                case 0:
                                    //升级中
                                    bytes = DataGenerator.generateSendInstructionWithCrc(inputStreamBytes, 0, otaFile, totalLength);
                                    lengthCount = bytes.size();
                                    byte[] redRegister = new byte[lengthCount];
                                    for (int i = 0; i < lengthCount; i++) {
                                        redRegister[i] = bytes.get(i);
                                    }
                                    boolean isReadyInputStream = false;
                                    int timeout3 = 100;
                                    // Clearing before the write drops leftover input, so the next
                                    // available() check waits for the reply to this block only.
                                    DataSend.clearStream(in, inputStreamBytes);
                                    out.write(redRegister);
                                    PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-发送数据:" + ByteUtil.toHexLog(redRegister));
                                    while (timeout3-- > 0) {
                                        if (in.available() > 0) {
                                            isReadyInputStream = true;
                                            break;
                                        }
                                        //50毫秒检测一次
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (isReadyInputStream) {
                                        // The next frame, whole, in the same 13-byte buffer, which
                                        // checkCrc inspects on the next pass.
                                        DataSend.readFrame(in, inputStreamBytes);
                                        PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-读取数据:" + ByteUtil.toHexLog(inputStreamBytes));
                                    } else {
                                        // No reply to a block within about five seconds ends the
                                        // loop with state 3, which reports 6.
                                        upgradeState = 3;
                                        tag = false;
                                    }
                                    break;
                                case 1:
                                    //数据已全部发送，等待打印机确认
                                    bytes = DataGenerator.generateSendInstructionWithCrc(inputStreamBytes, 1, otaFile, totalLength);
                                    lengthCount = bytes.size();
                                    byte[] crcRegister = new byte[lengthCount];
                                    for (int i2 = 0; i2 < lengthCount; i2++) {
                                        crcRegister[i2] = bytes.get(i2);
                                    }
                                    DataSend.clearStream(in, inputStreamBytes);
                                    out.write(crcRegister);
                                    PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-写数据:" + ByteUtil.toHexLog(crcRegister));
                                    int timeout4 = 100;
                                    // The flag is reused, so it must be reset here; otherwise the
                                    // earlier true value would skip the wait.
                                    isAvailableFlag = false;
                                    while (timeout4-- > 0) {
                                        if (in.available() > 0) {
                                            isAvailableFlag = true;
                                            break;
                                        }
                                        //50毫秒检测一次
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (isAvailableFlag) {
                                        DataSend.readFrame(in, inputStreamBytes);
                                        PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-接受打印机数据:" + ByteUtil.toHexLog(inputStreamBytes));
                                        // A finish request is answered with the confirm frame and
                                        // ends with success; a check-failed frame ends with state
                                        // 4. Any other frame keeps tag true, so the loop runs
                                        // checkCrc on that frame again. A frame without the 0x55
                                        // 0x55 0x9a header then gives -1 and state 3.
                                        if (DataCheck.isContainData(inputStreamBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISH_REQUEST))) {
                                            DataSend.clearStream(in, inputStreamBytes);
                                            byte[] registerData = PrinterConstants.UPGRADE_FINISH_CONFIRM;
                                            out.write(DataGenerator.generateCyclicRedundancyCheck(registerData));
                                            PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(registerData)));
                                            upgradeState = 1;
                                            tag = false;
                                        } else if (DataCheck.isContainData(inputStreamBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_CHECK_FAILED))) {
                                            upgradeState = 4;
                                            tag = false;
                                        }
                                    } else {
                                        upgradeState = 3;
                                        tag = false;
                                    }
                                    break;
                                default:
                                    //打印机反馈数据校验失败
                                    upgradeState = 3;
                                    tag = false;
                                    break;
                            }
                        }
                        // Outcomes: 1 reports success, 2 (cancel) reports nothing, 3 reports 6,
                        // and 4 reports 4; each marks the device ready.
                        if (upgradeState == 1) {
                            PrintStateManager.getInstance().setDeviceReady(true);
                            callback.onUpgradeSuccess();
                        } else if (upgradeState == 2) {
                            PrintStateManager.getInstance().setDeviceReady(true);
                        } else if (upgradeState == 3) {
                            PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
                            callback.onUpdateAbnormal(6);
                            PrintStateManager.getInstance().setDeviceReady(true);
                        } else {
                            PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
                            callback.onUpdateAbnormal(4);
                            PrintStateManager.getInstance().setDeviceReady(true);
                        }
                    } else {
                        PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
                        PrintStateManager.getInstance().setDeviceReady(true);
                        callback.onUpdateAbnormal(6);
                    }
                } else {
                    // The first frame was not the printer's CRC request, so nothing is sent and 6
                    // is reported.
                    PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setDeviceReady(true);
                }
            } else {
                // The printer sent nothing within about five seconds of the CRC check passing
                // locally.
                PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
                PrintStateManager.getInstance().setDeviceReady(true);
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            // Any IOException from polling, reading or writing ends the upgrade with code 6 and
            // marks the device ready, whatever state the loop was in.
            e.printStackTrace();
            PrintLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + PrintStateManager.getInstance().getDeviceReady());
            PrintStateManager.getInstance().setDeviceReady(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 校验crc
     *
     * @param inputStreamBytes 输入流数据
     * @param totalLength      文件总长度
     * @return 返回数值 0继续 1成功 -1失败
     */
    public final int checkCrc(byte[] inputStreamBytes, int totalLength, UpDateDeviceSoftWareCallback callback) {
        // The buffer holds 13 bytes (transferFirmware reads whole frames), because indexes 0 to 12
        // are read before any check.
        int sentBytes = 0;
        // 升级通讯反馈的数据段
        byte[] useData = new byte[]{inputStreamBytes[2], inputStreamBytes[3],
                inputStreamBytes[4], inputStreamBytes[5], inputStreamBytes[6]};
        // 数据段对应的crc校验
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(useData);
        // Frame layout: bytes 0 and 1 are 0x55, byte 2 is 0x9a, bytes 7 to 10 must equal the CRC
        // computed over bytes 2 to 6, and bytes 11 and 12 are 0xaa. Any mismatch returns -1, which
        // transferFirmware treats as a communication error.
        if (inputStreamBytes[0] == 0x55 && inputStreamBytes[1] == 0x55 && inputStreamBytes[2] == (byte) 0x9a && inputStreamBytes[11] == (byte) 0xaa && inputStreamBytes[12] == (byte) 0xaa &&
                inputStreamBytes[7] == crc[0] && inputStreamBytes[8] == crc[1] && inputStreamBytes[9] == crc[2] && inputStreamBytes[10] == crc[3]) {
            DecimalFormat dF = new DecimalFormat("#.00");
            // Bytes 3 and 4 form a big-endian index. For example, 0x00 0x05 gives 5, so sentBytes is
            // 1000. With a 4000-byte file, ratio is 0.25 and percent is 25. Once sentBytes reaches
            // totalLength, 1 is returned and the confirm step starts. Because sentBytes moves in
            // steps of 200, percent can go past 100 on the last index (4200 / 4000 gives 105).
            int blockIndex = ByteUtil.byte2int(inputStreamBytes[3]) * 256 + ByteUtil.byte2int(inputStreamBytes[4]);
            sentBytes = blockIndex * PrinterConstants.FW_BLOCK_SIZE;
            double ratio = sentBytes / (double) totalLength;
            dF.format(ratio);
            // The cast truncates, so a ratio of 0.3333 gives 33, not 33.33.
            int percent = (int) (ratio * 100);
            // A callback is made only when the percentage changes. Because progress is reset to 0
            // at each request, a first frame at 0% reports nothing.
            if (progress != percent) {
                progress = percent;
                callback.onUpgradeProgress(String.valueOf(percent));
            }
            // The same frame check also decides the phase: below the file length the caller sends
            // another block, and at or past it the caller sends the final packet.
            if (sentBytes < totalLength) {
                return 0;
            } else {
                return 1;
            }
        }
        return -1;
    }

    /**
     * 进度
     */
    public int progress;
}
