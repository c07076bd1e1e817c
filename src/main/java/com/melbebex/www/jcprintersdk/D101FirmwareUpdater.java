/*
 * Runs a firmware upgrade over a pair of streams for one printer type, and also offers
 * range-checked setters for label type, positioning calibration and density.
 * startUpdateIfCompatible checks the image and start instruction, then passes them to the
 * inherited handshake. transferFirmwareWithCrc checks the image CRC, waits for a ready frame and
 * sends the CRC. It then loops: processCrcResponse parses each request frame into a byte offset
 * and a progress percent, and the loop answers with data packets until the offset reaches the
 * image length, then sends a finishing packet and confirms. The loop reads the inherited cancelled
 * flag, processCrcResponse updates the inherited lastProgress, and every exit of the transfer
 * re-enables HeartbeatManager.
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

public class D101FirmwareUpdater extends PrinterInfoSetterImpl {
    public D101FirmwareUpdater(int printerType) {
        super(printerType);
    }

    /**
     * Code 4 is reported, and the heartbeat re-enabled, when the image is missing or no start
     * instruction can be built. Otherwise the instruction, built from false and the software
     * version, goes with the image and CRC to the inherited handshake. Of the three version
     * strings, only softwareVersion is read here.
     */
    @Override
    public void startUpdateIfCompatible(String softwareVersion, String hardwareVersion, String targetVersion,
                                     byte[] firmwareData, String crc, OutputStream outputStream,
                                     InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        byte[] startUpDateInstruction = null;
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
        } else {
            startUpDateInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
            if (startUpDateInstruction == null) {
                callback.onUpdateAbnormal(4);
                HeartbeatManager.getInstance().setEnabled(true);
                // Returning here keeps the handshake from ever receiving a null start instruction.
                return;
            }

            this.handshakeFirmwareUpdateWithCrc(crc, outputStream, inputStream, callback, firmwareData, startUpDateInstruction);
        }

    }

    /**
     * Parses a printer response and reports progress.
     *
     * @return 0 if more data is requested, 1 if all data has been sent, -1 if the response is invalid
     */
    @Override
    public int processCrcResponse(byte[] response, int total, UpDateDeviceSoftWareCallback callback) {
        // Bytes are read relative to the 0x55 0x55 0x9A header. There is a command byte at +2, a
        // high/low packet number at +3/+4, two payload bytes, four CRC bytes at +7..+10 covering
        // +2..+6, and a 0xAA 0xAA trailer at +11/+12, which makes 13 bytes in all.
        int start = indexOfSequence(response, new byte[]{85, 85, -102});

        // A frame too short for these offsets throws, and the catch turns that into -1, so a
        // truncated frame is handled like a corrupted one.
        try {
            byte command = response[start + 2];
            byte progressHigh = response[start + 3];
            byte progressLow = response[start + 4];
            byte payload3 = response[start + 5];
            byte payload4 = response[start + 6];
            byte[] checkData = new byte[]{command, progressHigh, progressLow, payload3, payload4};
            // Only the first four bytes of the generated CRC instruction are compared below,
            // against the four CRC bytes of the frame.
            byte[] receivedData = DataGenerator.generateCyclicRedundancyCheckInstruction(checkData);
            PrintLog.debug("D101PrinterInfoSetter", "needCheckData",
                    "result:" + ByteUtil.toHexLog(checkData));
            PrintLog.debug("D101PrinterInfoSetter", "checkedData",
                    "result:" + ByteUtil.toHexLog(receivedData));
            // Every one of these checks must hold; if any fails, the method falls through to -1.
            if (response[start] == 85 && response[start + 1] == 85 && response[start + 2] == -102 && response[start + 11] == -86 && response[start + 12] == -86 && response[start + 7] == receivedData[0] && response[start + 8] == receivedData[1] && response[start + 9] == receivedData[2] && response[start + 10] == receivedData[3]) {
                // requested packet number, each packet carries 200 bytes
                int sentBytes = ByteUtil.byte2int(progressHigh) * 256 + ByteUtil.byte2int(progressLow);
                // Multiplying the requested packet number by the block size gives the byte offset
                // the printer asks for next, which is also how many bytes it already holds.
                sentBytes *= PrinterConstants.FW_BLOCK_SIZE;
                double scale = 100;
                // Example: total 10000 and offset 2500 give ratio 0.25 and percent 25; the int
                // cast truncates, so 0.999 reports 99.
                double ratio = sentBytes / (double) total;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(ratio);
                int percent = (int) (ratio * scale);
                // Because lastProgress is compared first, repeated requests that round to the same
                // percent trigger only one callback.
                if (lastProgress != percent) {
                    lastProgress = percent;
                    callback.onUpgradeProgress(String.valueOf(percent));
                }

                // For example, with total 1000, offset 800 returns 0 (more data), while offset
                // 1000 or more returns 1, which makes the transfer loop send its finishing packet.
                if (sentBytes < total) {
                    PrintLog.debug("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:0");
                    return 0;
                }

                PrintLog.debug("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:1");
                return 1;
            }
        } catch (Exception e) {
            // malformed or truncated response
        }

        PrintLog.debug("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
        return -1;
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below deviceLevel 2, only label types 1 and 5 are sent and any other type returns -3
        // without writing. At level 2 or higher, every type is passed through.
        return this.deviceLevel < 2 && labelType != 1 && labelType != 5 ? -3 : DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Calibration accepts only types 1 and 5 whatever the level. It passes false as the final
        // flag, where the other two setters pass true.
        return labelType != 1 && labelType != 5 ? -3 : DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Densities from -2 to 3 inclusive are sent; anything else, for example 4 or -3, returns
        // -3 without writing.
        return density >= -2 && density <= 3 ? DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true) : -3;
    }

    @Override
    public void transferFirmwareWithCrc(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback listener, byte[] fileData, byte[] buffer) {
        int length = fileData.length;
        boolean check = false;
        // The caller's CRC is compared with the one computed over the image, ignoring case. A
        // mismatch ends with code 4 before anything is written.
        if (crc.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(fileData))) {
            byte checkResult = 0;

            try {
                // Stale bytes are cleared so that the first frame read is the printer's answer.
                DataSend.clearStream(inputStream, buffer);

                byte[] checkSendData;
                // This polls up to 100 times at 50 ms, about 5 s. Only the first frame to arrive
                // is examined, because the loop breaks after reading it whether or not it is the
                // ready frame. Any other frame arriving first therefore fails with code 6.
                for (int i = 0; i < 100; ++i) {
                    if (inputStream.available() > 0) {
                        DataSend.readFrame(inputStream, buffer);
                        PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(buffer));
                        if (DataCheck.isContainData(buffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_READY))) {
                            check = true;
                        }
                        break;
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!check) {
                    listener.onUpdateAbnormal(6);
                    HeartbeatManager.getInstance().setEnabled(true);
                    return;
                }
                DataSend.clearStream(inputStream, buffer);

                checkSendData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                outputStream.write(checkSendData);
                PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(checkSendData));

                // This waits about another 5 s for the first reply. Once it arrives, this single
                // iteration runs the whole packet exchange, and the break that follows ends the
                // outer polling.
                for (int i = 0; i < 100; ++i) {
                    if (inputStream.available() > 0) {
                        DataSend.readFrame(inputStream, buffer);
                        // The CRC instruction is written a second time here, and a frame arriving
                        // within about 1 s overwrites buffer. The returned boolean is not read, so
                        // the frame parsed below is whichever read filled buffer last.
                        sendCrcAndCheckAck(buffer, crc, outputStream, inputStream);
                        PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(buffer));

                        // Each pass handles the frame now in buffer. checkResult is 0 to continue,
                        // 1 for success, 2 for cancelled, 3 for an invalid or missing reply, and 4
                        // for a printer-reported failure. continue processing jumps to the while
                        // condition, so a pass that leaves 0 starts again on the newly read frame.
                        processing:
                        do {
                            // Cancellation is checked only at the start of a pass, so it takes
                            // effect between packets, never in the middle of a write.
                            if (cancelled) {
                                checkResult = 2;
                                break;
                            }

                            int result = processCrcResponse(buffer, length, listener);
                            if (result == -1) {
                                // retry reading a valid response a few times
                                for (int retry = 0; retry < 5; retry++) {
                                    if (waitForData(inputStream)) {
                                        DataSend.readFrame(inputStream, buffer);
                                        result = processCrcResponse(buffer, length, listener);
                                        if (result != -1) {
                                            break;
                                        }
                                    }
                                }
                            }

                            List<Byte> sendData;
                            if (result == 0) {
                                // The request frame is passed in with mode 0 so the generator can
                                // take the requested block from fileData.
                                sendData = DataGenerator.generateSendInstructionWithCrc(buffer, 0, fileData, length);
                                int size = sendData.size();
                                checkSendData = new byte[size];

                                for (int j = 0; j < size; ++j) {
                                    checkSendData[j] = sendData.get(j);
                                }

                                // Leftover bytes are dropped before writing so that the next frame
                                // read is the reply to this packet.
                                DataSend.clearStream(inputStream, buffer);

                                outputStream.write(checkSendData);
                                PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(checkSendData));

                                // If nothing arrives within about 5 s, this loop ends and the pass
                                // falls through to code 3.
                                for (int j = 0; j < 100; ++j) {
                                    if (inputStream.available() > 0) {
                                        DataSend.readFrame(inputStream, buffer);
                                        PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(buffer));
                                        continue processing;
                                    }

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (result == 1) {
                                // Mode 1 builds the finishing packet that is sent once the printer
                                // asks for an offset at or past the image length.
                                sendData = DataGenerator.generateSendInstructionWithCrc(buffer, 1, fileData, length);
                                int size = sendData.size();
                                checkSendData = new byte[size];

                                for (int j = 0; j < size; ++j) {
                                    checkSendData[j] = sendData.get(j);
                                }

                                DataSend.clearStream(inputStream, buffer);

                                outputStream.write(checkSendData);
                                PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(checkSendData));

                                for (int j = 0; j < 100; ++j) {
                                    if (inputStream.available() > 0) {
                                        DataSend.readFrame(inputStream, buffer);
                                        PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(buffer));
                                        // A completion acknowledgement is answered with the
                                        // confirm frame and ends the loop as success. A failure
                                        // frame ends it with 4. Any other frame leaves 0 and is
                                        // parsed again by processCrcResponse on the next pass.
                                        if (DataCheck.isContainData(buffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_COMPLETE_ACK))) {
                                            DataSend.clearStream(inputStream, buffer);
                                            outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_CONFIRM));
                                            checkResult = 1;
                                            continue processing;
                                        }
                                        if (DataCheck.isContainData(buffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPDATE_FAILED))) {
                                            checkResult = 4;
                                        }
                                        continue processing;
                                    }

                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // invalid response or no answer in time
                            checkResult = 3;
                        } while (checkResult != 1 && checkResult != 3 && checkResult != 4);

                        break;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The final checkResult selects the callback. A value of 0 means no first reply
                // came within about 5 s and reports 6. A value of 1 reports success. A value of 2,
                // for cancellation, sends no callback and only re-enables the heartbeat. A value
                // of 3 reports 6, and 4 reports 4.
                if (checkResult != 0) {
                    if (checkResult != 1) {
                        if (checkResult != 2) {
                            if (checkResult != 3) {
                                listener.onUpdateAbnormal(4);
                                HeartbeatManager.getInstance().setEnabled(true);
                            } else {
                                listener.onUpdateAbnormal(6);
                                HeartbeatManager.getInstance().setEnabled(true);
                            }
                        } else {
                            HeartbeatManager.getInstance().setEnabled(true);
                        }
                    } else {
                        listener.onUpgradeSuccess();
                        HeartbeatManager.getInstance().setEnabled(true);
                    }
                } else {
                    listener.onUpdateAbnormal(6);
                    HeartbeatManager.getInstance().setEnabled(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                listener.onUpdateAbnormal(6);
                HeartbeatManager.getInstance().setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onUpdateAbnormal(6);
                HeartbeatManager.getInstance().setEnabled(true);
            }

        } else {
            listener.onUpdateAbnormal(4);
            HeartbeatManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Writes the CRC instruction, waits up to about 1 s, and reads one frame into buffer. It
     * returns true only if that frame starts with the response header, and any exception becomes
     * false.
     */
    public final boolean sendCrcAndCheckAck(byte[] buffer, String crc, OutputStream outputStream, InputStream inputStream) {
        byte[] sendData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);

        try {
            PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendData));
            outputStream.write(sendData);
            if (waitForData(inputStream)) {
                DataSend.readFrame(inputStream, buffer);
                PrintLog.debug("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(buffer));
                // The header is checked only at index 0, whereas processCrcResponse searches for
                // it anywhere in the frame. The CRC and trailer are not checked here.
                if (buffer[0] == 85 && buffer[1] == 85 && buffer[2] == -102) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Polls available() up to 100 times at 10 ms, about 1 s, and returns true as soon as any byte
     * is waiting, without reading it. An IOException from available() propagates to the caller.
     */
    public static boolean waitForData(InputStream inputStream) throws IOException {
        for (int i = 0; i < 100; i++) {
            if (inputStream.available() > 0) {
                return true;
            }
            SystemClock.sleep(10);
        }
        return false;
    }
}
