/*
 * Drives a printer firmware update over an output and input stream, and bounds three printer
 * settings before passing them to DataSend. setUpdateFirmwareRequest resets the shared
 * lastProgress and cancelled fields and starts an UpdateThread. That thread calls
 * startUpdateIfCompatible, which builds a start instruction from the software version and passes
 * it, with the image and its expected CRC, to handshakeFirmwareUpdateWithCrc.
 * transferFirmwareWithCrc checks the image CRC, waits for the printer's ready frame and sends the
 * CRC instruction. It then answers each block request, parsed by processCrcResponse, until the
 * printer reports completion or failure. Each exit of transferFirmwareWithCrc re-enables
 * HeartbeatManager, and each exit except a cancel also reports through the callback.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * B16 打印机信息设置及固件升级
 */

public class FirmwareUpdater extends PrinterInfoSetterImpl {

    /**
     * Passed to the superclass; setLabelType reads the inherited deviceLevel to decide which label
     * types are allowed.
     */
    public FirmwareUpdater(int deviceLevel) {
        super(deviceLevel);
    }

    /**
     * 带CRC校验的固件数据发送-sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck
     */
    @Override
    public void transferFirmwareWithCrc(String checkData, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] data, byte[] receiveBuffer) {
        // The image length is taken once. processCrcResponse compares the printer's requested
        // offset against it to compute progress and to choose between another block and the last
        // one.
        final int dataSize = data.length;
        // The image CRC is computed here and compared with checkData, ignoring letter case. A
        // mismatch ends with 4 before any byte is written to the printer.
        String resultCrc = DataGenerator.generateCyclicRedundancyCheckValue(data);
        if (!checkData.equalsIgnoreCase(resultCrc)) {
            callback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
            return;
        }
        try {
            DataSend.clearStream(inputStream, receiveBuffer);
            // Waits up to 100 × 50 ms, about 5 s, for the printer's first frame; no frame in that
            // time ends with 6.
            for(int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    DataSend.readFrame(inputStream, receiveBuffer);
                    PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                    // Only the first frame that arrives is judged. If it does not contain the
                    // CRC-framed update-ready code, the update ends with 6 at once rather than
                    // waiting for another frame.
                    if (DataCheck.isContainData(receiveBuffer,
                            DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_READY))) {
                        DataSend.clearStream(inputStream, receiveBuffer);
                        // The instruction carries the caller's checkData string, which was found
                        // equal to the local CRC, apart from letter case, above.
                        byte[] byteData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(checkData);
                        outputStream.write(byteData);
                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(byteData));
                        // Waits up to 100 × 50 ms, about 5 s, for the answer to the CRC
                        // instruction just sent. If none arrives, the update ends with 6.
                        for (int j = 0; j < 100; j++) {
                            if (inputStream.available() > 0) {
                                DataSend.readFrame(inputStream, receiveBuffer);
                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                        "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                                // When the frame just read does not start with 55 55 9A, this may
                                // overwrite receiveBuffer with later frames, up to five reads of
                                // about 1 s each. The loop below then parses whatever the buffer
                                // holds.
                                receiveCrcHeader(receiveBuffer, checkData, outputStream, inputStream);
                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                        "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                                // code records how updateLoop ended: 1 complete, 2 cancelled, 3
                                // bad or missing request, 4 failure reported by the printer. The
                                // switch below turns it into the callback.
                                int code = 0;
                                updateLoop:
                                while (true) {
                                    // Cancel is checked once per printer request, so a cancel set
                                    // from another thread stops the run between blocks and reports
                                    // nothing through the callback.
                                    if (cancelled) {
                                        code = 2;
                                        break;
                                    }
                                    // The frame in receiveBuffer is read as a block request: 0
                                    // asks for more data, 1 means the requested offset reaches the
                                    // image end, and -1 means the frame did not parse.
                                    int checkResult = processCrcResponse(receiveBuffer, dataSize, callback);
                                    if (checkResult == -1) {
                                        // A frame that does not parse gets up to five more reads,
                                        // each after waiting up to about 1 s for input. A wait
                                        // that times out just uses up a try, so this can take
                                        // about 5 s before ending with code 3.
                                        for (int k = 0; k < 5; k++) {
                                            if (waitForAvailableData(inputStream)) {
                                                DataSend.readFrame(inputStream, receiveBuffer);
                                                checkResult = processCrcResponse(receiveBuffer, dataSize, callback);
                                                if (checkResult != -1) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (checkResult == 0) {
                                        // Mode 0 builds the data packet for the block named in the
                                        // request still held in receiveBuffer. The List<Byte>
                                        // result is copied into an array for the stream write.
                                        List<Byte> newData = DataGenerator.generateSendInstructionWithCrc(receiveBuffer, 0, data, dataSize);
                                        byte[] newFile = new byte[newData.size()];
                                        for (int i1 = 0; i1 < newData.size(); i1++) {
                                            newFile[i1] = newData.get(i1);
                                        }
                                        // The stream is cleared before the write, so the next
                                        // frame read below is taken as the printer's reply to this
                                        // block.
                                        DataSend.clearStream(inputStream, receiveBuffer);
                                        outputStream.write(newFile);
                                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                                "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(newFile));
                                        // Waits up to about 5 s for the printer's next request.
                                        // Any frame restarts updateLoop to parse it, and silence
                                        // falls through to code 3.
                                        for (int l = 0; l < 100; l++) {
                                            if (inputStream.available() > 0) {
                                                DataSend.readFrame(inputStream, receiveBuffer);
                                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                                        "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                                                continue updateLoop;
                                            }
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else if (checkResult == 1) {
                                        // Mode 1 builds the final packet, used once the requested
                                        // offset is at or past the image length.
                                        List<Byte> newData = DataGenerator.generateSendInstructionWithCrc(receiveBuffer, 1, data, dataSize);
                                        byte[] newFile = new byte[newData.size()];
                                        for (int i1 = 0; i1 < newData.size(); i1++) {
                                            newFile[i1] = newData.get(i1);
                                        }
                                        DataSend.clearStream(inputStream, receiveBuffer);
                                        outputStream.write(newFile);
                                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                                "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(newFile));
                                        // After the final packet, the completion frame is
                                        // acknowledged and ends with success, and the failure
                                        // frame ends with 4. Any other frame is parsed again as a
                                        // request, and about 5 s of silence ends with code 3.
                                        for (int l = 0; l < 100; l++) {
                                            if (inputStream.available() > 0) {
                                                DataSend.readFrame(inputStream, receiveBuffer);
                                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                                                        "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                                                if (DataCheck.isContainData(receiveBuffer,
                                                        DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_COMPLETE))) {
                                                    DataSend.clearStream(inputStream, receiveBuffer);
                                                    outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_COMPLETE_ACK));
                                                    code = 1;
                                                    break updateLoop;
                                                } else if (DataCheck.isContainData(receiveBuffer,
                                                        DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_FAILED))) {
                                                    code = 4;
                                                    break updateLoop;
                                                }
                                                continue updateLoop;
                                            }
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                    // 校验失败或等待响应超时
                                    code = 3;
                                    break;
                                }
                                // Code 1 reports success, 2 reports nothing, 3 reports 6, and 4
                                // reaches the default and reports 4; every case re-enables
                                // HeartbeatManager.
                                switch (code) {
                                    case 1:
                                        callback.onUpgradeSuccess();
                                        HeartbeatManager.getInstance().setEnabled(true);
                                        return;
                                    case 2:
                                        HeartbeatManager.getInstance().setEnabled(true);
                                        return;
                                    case 3:
                                        callback.onUpdateAbnormal(6);
                                        HeartbeatManager.getInstance().setEnabled(true);
                                        return;
                                    default:
                                        callback.onUpdateAbnormal(4);
                                        HeartbeatManager.getInstance().setEnabled(true);
                                        return;
                                }
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // The CRC instruction got no reply within about 5 s.
                        callback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    } else {
                        callback.onUpdateAbnormal(6);
                        HeartbeatManager.getInstance().setEnabled(true);
                        return;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // No frame arrived within the first wait of about 5 s.
            callback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    /**
     * 升级请求 CRC校验前置处理-updateFirmwareRequestProcessingWithCRC
     */
    @Override
    public int processCrcResponse(byte[] dataReceived, int dataSize, UpDateDeviceSoftWareCallback callback) {
        // All offsets below are relative to start. If start does not point at a 55 55 9A header,
        // the check below fails or an out-of-range index is caught, and the result is -1.
        int start = indexOfSequence(dataReceived, new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x9A});
        try {
            // A frame is 13 bytes: 55 55 9A, a 2-byte block index at +3 and +4, two more bytes at
            // +5 and +6, four check bytes at +7 to +10, and AA AA at +11 and +12. Bytes +2 to +6
            // go through generateCyclicRedundancyCheckInstruction, and the first four bytes of its
            // result must match +7 to +10.
            byte command = dataReceived[2 + start];
            byte packetIndexHigh = dataReceived[3 + start];
            byte packetIndexLow = dataReceived[4 + start];
            byte extraHigh = dataReceived[5 + start];
            byte extraLow = dataReceived[6 + start];
            byte[] checkData = new byte[]{command, packetIndexHigh, packetIndexLow, extraHigh, extraLow};
            byte[] newData = DataGenerator.generateCyclicRedundancyCheckInstruction(checkData);
            PrintLog.log("B16PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(checkData));
            PrintLog.log("B16PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(newData));
            if (dataReceived[0 + start] == (byte) 0x55
                    && dataReceived[1 + start] == (byte) 0x55
                    && dataReceived[2 + start] == (byte) 0x9A
                    && dataReceived[11 + start] == (byte) 0xAA
                    && dataReceived[12 + start] == (byte) 0xAA
                    && dataReceived[7 + start] == newData[0]
                    && dataReceived[8 + start] == newData[1]
                    && dataReceived[9 + start] == newData[2]
                    && dataReceived[start + 10] == newData[3]) {
                // The block index times FW_BLOCK_SIZE is the image offset the printer asks for.
                // Example: index bytes 01 02 give block 258, so the offset is 258 × FW_BLOCK_SIZE.
                int updateBytes = (ByteUtil.byte2int(dataReceived[3 + start]) * 256 + ByteUtil.byte2int(dataReceived[4 + start])) * PrinterConstants.FW_BLOCK_SIZE;
                double ratio = updateBytes / (double) dataSize;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(ratio);
                // Percent is truncated, not rounded: offset 2500 of a 10000-byte image gives ratio
                // 0.25 and 25. onUpgradeProgress fires only when percent differs from
                // lastProgress, so several requests within one percent report once.
                int percent = (int) (ratio * 100);
                if (lastProgress != percent) {
                    lastProgress = percent;
                    callback.onUpgradeProgress(String.valueOf(percent));
                }
                // An offset still below dataSize asks for more data and returns 0. An offset at or
                // past dataSize returns 1, for the last block.
                if (updateBytes < dataSize) {
                    PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 0);
                    return 0;
                } else {
                    PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 1);
                    return 1;
                }
            } else {
                PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
                return -1;
            }
        } catch (Exception e) {
            PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
            return -1;
        }
    }

    /**
     * 响应头校验-isCrcAll
     */
    public final boolean receiveCrcHeader(byte[] receiveBuffer, String checkData, OutputStream outputStream, InputStream inputStream) {
        // Unlike processCrcResponse, this needs the header at index 0. Otherwise up to five frames
        // are read into the caller's buffer, each after waiting up to about 1 s, and the first one
        // starting with 55 55 9A gives true. A timeout uses up one try, and an exception ends the
        // search with false.
        int code = 0;
        if (receiveBuffer[0] == (byte) 0x55
                && receiveBuffer[1] == (byte) 0x55
                && receiveBuffer[2] == (byte) 0x9A) {
            return true;
        } else {
            for (int i = 0; i < 5; i++) {
                try {
                    if (waitForAvailableData(inputStream)) {
                        DataSend.readFrame(inputStream, receiveBuffer);
                        PrintLog.log("B16PrinterInfoSetter", "isCrcAll", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveBuffer));
                        if (receiveBuffer[0] == (byte) 0x55
                                && receiveBuffer[1] == (byte) 0x55
                                && receiveBuffer[2] == (byte) 0x9A) {
                            code = 1;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    code = 0;
                    break;
                }
            }
            return code == 1;
        }
    }

    /**
     * 等待可用数据防止阻塞
     */
    public static boolean waitForAvailableData(InputStream input) throws IOException {
        // Polls available() up to 100 times with 10 ms sleeps, about 1 s in all, so frames are
        // read only when bytes are waiting. It returns true at the first poll that sees input.
        int count = 0;
        while (count++ < 100) {
            if (input.available() > 0) {
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }

    /**
     * 开始升级-startUpdateIfCompatible
     */
    @Override
    public void startUpdateIfCompatible(String softwareVersion,
                                        String hardwareVersion,
                                        String targetVersion,
                                        byte[] data,
                                        String checkData,
                                        OutputStream outputStream,
                                        InputStream inputStream,
                                        UpDateDeviceSoftWareCallback callback) {
        // A null image ends with 4 before any instruction is built or sent.
        if (data == null) {
            callback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
        } else {
            byte[] startInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
            // A null instruction for this version also ends with 4 before any handshake.
            if (startInstruction != null) {
                handshakeFirmwareUpdateWithCrc(checkData, outputStream, inputStream, callback, data, startInstruction);
            } else {
                callback.onUpdateAbnormal(4);
                HeartbeatManager.getInstance().setEnabled(true);
            }
        }
    }

    @Override
    public void setUpdateFirmwareRequest(String softwareVersion,
                                         String hardwareVersion,
                                         String targetVersion,
                                         byte[] data,
                                         String checkData,
                                         OutputStream outputStream,
                                         InputStream inputStream,
                                         UpDateDeviceSoftWareCallback callback) {
        // Reset here so a new run reports its progress from scratch, and the cancel, on the
        // caller's thread, so an earlier cancel does not stop this run and a later one does. The
        // update runs on its own thread, and results come back only through the callback.
        lastProgress = 0;
        cancelled = false;
        new FirmwareUpdater.UpdateThread(softwareVersion, targetVersion, hardwareVersion, data, checkData, outputStream, inputStream, callback).start();
    }

    /**
     * 打印浓度设置-setPrinterDensity
     */
    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts -2 to 3 inclusive, and anything else returns -3 without sending. Example: 4
        // gives -3, while -2 is sent.
        if (density <= 3 && density >= -2) {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
        } else {
            return -3;
        }
    }

    /**
     * 标签定位校准-setPositioningCalibration
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only label types 1 and 5 are sent; any other type returns -3.
        if (labelType != 1
                && labelType != 5) {
            return -3;
        } else {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
        }
    }

    /**
     * 标签类型设置-setLabelType
     */
    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // With deviceLevel below 2, only types 1 and 5 are accepted; at level 2 or above, any type
        // is sent. Example: level 1 with type 2 gives -3, while level 2 with type 2 is sent.
        if (deviceLevel < 2
                && labelType != 1
                && labelType != 5) {
            return -3;
        } else {
            return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
        }
    }

    /**
     * This is an inner class, so run calls startUpdateIfCompatible on the FirmwareUpdater that
     * created it, sharing that instance's cancelled and lastProgress fields. The final fields hold
     * the arguments as given at creation.
     */
    public class UpdateThread extends Thread {

        public final String softwareVersion;
        public final String hardwareVersion;
        public final String targetVersion;
        public final byte[] data;
        public final String checkData;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(String softwareVersion,
                            String hardwareVersion,
                            String targetVersion,
                            byte[] data,
                            String checkData,
                            OutputStream outputStream,
                            InputStream inputStream,
                            UpDateDeviceSoftWareCallback callback) {

            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.targetVersion = targetVersion;
            this.data = data;
            this.checkData = checkData;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            startUpdateIfCompatible(softwareVersion, hardwareVersion, targetVersion, data, checkData, outputStream, inputStream, callback);
        }
    }
}
