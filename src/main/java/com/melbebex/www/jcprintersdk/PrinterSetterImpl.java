/*
 * Sets printer options and runs firmware updates over a pair of streams. The option setters check
 * their arguments and hand valid ones to DataSend; they return -3 for out-of-range or unsupported
 * requests. A firmware update starts in setUpdateFirmwareRequest and runs on a
 * FirmwareUpdateThread. The thread checks the version sets, then prepareUpdate picks the plain or
 * CRC path from the printer version, and a verify method sends the start instruction before a loop
 * sends packageData block by block, one block per printer reply. Results reach the caller through
 * UpDateDeviceSoftWareCallback codes, and the update paths call PrintStateManager setIdle(true) as
 * they exit.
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
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Each instance holds one printer generation and the progress of the running update. The cancel
 * flag and the version sets are static, so all instances share them.
 */
public class PrinterSetterImpl implements PrinterInfoSetter {
    /**
     * @property printerGeneration 打印机历代
     */
    public int printerGeneration;
    /**
     * Both sets are checked against the new firmware version and also against the printer's
     * current software version (the first argument) in startFirmwareUpdate. They
     * are static, so every instance shares them.
     */
    public static final HashSet<String> versionSetA = new HashSet<>();
    public static final HashSet<String> versionSetB = new HashSet<>();
    /**
     * Last percentage sent to onUpgradeProgress. The parse methods compare each new value against
     * it so that a percentage is reported only once.
     */
    public int lastProgress;

    static {
        // Set A holds two versions and set B holds three. A version string must match an entry
        // exactly, so "3.280" is in neither set.
        versionSetA.add("3.28");
        versionSetA.add("3.29");
        versionSetB.add("3.62");
        versionSetB.add("3.63");
        versionSetB.add("3.64");
    }

    /**
     * Setters later compare printerGeneration: 0 disables both voice setters, and 2 or more lets
     * setLabelType send any type without further checks.
     */
    public PrinterSetterImpl(int printerGeneration) {
        this.printerGeneration = printerGeneration;
    }

    /**
     * Runs on the FirmwareUpdateThread. The update goes ahead when the new version and the current
     * software version are both in set A or both in set B. It also goes ahead when neither value is in any
     * set. Any other combination is rejected with abnormal code 2.
     */
    public void startFirmwareUpdate(final String softwareVersion,
                                    final String printerVersion,
                                    final String newPrinterVersion,
                                    final byte[] packageData,
                                    final String checkCode,
                                    final OutputStream os,
                                    final InputStream is,
                                    final UpDateDeviceSoftWareCallback callback) {
        // Examples: new "3.28" with current "3.29" passes the first check. New "3.62" with current
        // "3.28" falls into the reject branch. New "4.0" with current "1.0" matches no set and
        // reaches the final else.
        if (versionSetA.contains(newPrinterVersion) && versionSetA.contains(softwareVersion)) {
            prepareUpdate(softwareVersion, printerVersion, newPrinterVersion, packageData, checkCode, os, is, callback);
        } else if (versionSetB.contains(newPrinterVersion) && versionSetB.contains(softwareVersion)) {
            prepareUpdate(softwareVersion, printerVersion, newPrinterVersion, packageData, checkCode, os, is, callback);
        } else if (versionSetA.contains(newPrinterVersion) || versionSetB.contains(newPrinterVersion) || versionSetA.contains(softwareVersion) || versionSetB.contains(softwareVersion)) {
            // Only this branch rejects before prepareUpdate runs, and it marks the printer idle
            // before reporting code 2.
            PrintStateManager.getInstance().setIdle(true);
            callback.onUpdateAbnormal(2);
        } else {
            prepareUpdate(softwareVersion, printerVersion, newPrinterVersion, packageData, checkCode, os, is, callback);
        }
    }

    /**
     * 准备升级固件
     *
     * @param softwareVersion     current software version
     * @param printerVersion      当前固件版本号
     * @param newPrinterVersion   最新固件版本号
     * @param packageData         固件包
     * @param checkCode           校验码
     * @param os                  发送指令流
     * @param is                  接收指令流
     * @param callback            回调
     */
    public void prepareUpdate(final String softwareVersion,
                              final String printerVersion,
                              final String newPrinterVersion,
                              final byte[] packageData,
                              final String checkCode,
                              final OutputStream os,
                              final InputStream is,
                              final UpDateDeviceSoftWareCallback callback) {
        // The package is checked before any instruction is built, so a null package never writes
        // anything to the stream.
        if (packageData == null) { // 固件包不存在
            // 更新异常
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setIdle(true);
            return;
        }

        // The start instruction depends on the software version. A null result means no instruction
        // could be built, and that is reported with the same code as a missing package.
        final byte[] requestStart = DataGenerator.generateUpdateFirmwareInstruction(false, softwareVersion);
        if (requestStart == null) {
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setIdle(true);
            return;
        }

        // "2.1" selects the CRC path and "1.9" selects the plain one. A null or non-numeric
        // printerVersion throws here, and that exception is not caught in this method.
        if (Double.parseDouble(printerVersion) >= 2.0) {
            // The CRC path compares this string against a CRC computed from packageData, so an
            // empty value is rejected here with code 4.
            if (checkCode == null || checkCode.isEmpty()) { // 校验码不存在
                // 更新异常
                callback.onUpdateAbnormal(4);
                PrintStateManager.getInstance().setIdle(true);
                return;
            }
            verifyAndSendWithCrc(checkCode, os, is, callback, packageData, requestStart);
        } else {
            verifyAndSend(os, is, callback, packageData, requestStart);
        }
    }

    @Override
    public void setUpdateFirmwareRequest(final String softwareVersion, final String printerVersion, final String newPrinterVersion, final byte[] packageData, final String checkCode, final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback) {
        // Reset so progress reporting starts fresh for this update. A computed progress of 0 is
        // never reported, because it equals this value. The cancel is reset here, on the caller's
        // thread, so a cancel made once this returns stops the update.
        lastProgress = 0;
        isCancel = false;
        // The update runs asynchronously and this method returns at once. The outcome is known
        // only through the callback.
        new FirmwareUpdateThread(softwareVersion, printerVersion, newPrinterVersion, packageData, checkCode, os, is, callback).start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Because the flag is static, setting it stops a running update on any instance. The flag
        // is read before the start instruction is sent and at the top of each block-loop pass. A
        // cancelled update marks the printer idle but calls no callback.
        isCancel = true;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public int setBluetoothVoice(int soundStatus, OutputStream os, InputStream is) {
        // A generation of 0 rejects the request without writing to the stream.
        if (printerGeneration == 0) return -3;
        return DataSend.setBluetoothVoiceSend(soundStatus, os, is);
    }

    @Override
    public int setDeviceVoice(int volume, OutputStream os, InputStream is) {
        if (printerGeneration == 0) return -3;
        return DataSend.setDeviceVoiceSend(volume, os, is);
    }

    @Override
    public int setPrinterDensity(String version, int level, OutputStream os, InputStream is, Callback callback) {
        // The allowed levels depend on the version: -2 to 3 for version 3 or higher, and 1 to 3
        // below that. For example, level 0 is accepted for "3.1" and rejected for "2.5". A
        // non-numeric version throws from parseDouble.
        if (level > 3) return -3;
        if (Double.parseDouble(version) >= 3) {
            if (level < -2) return -3;
            return DataSend.printerDensitySetterInstructionSend(level, os, is, callback, true);
        } else {
            if (level < 1) return -3;
            return DataSend.printerDensitySetterInstructionSend(level, os, is, callback, true);
        }
    }

    @Override
    public int setPrinterSpeed(int level, OutputStream os, InputStream is, Callback callback) {
        // Only levels 1 to 3 are sent; any other value returns -3.
        if (level > 3 || level < 1) return -3;
        return DataSend.printerSpeedSetterInstructionSend(level, os, is, callback, true);
    }

    @Override
    public int setPrinterAutoShutDownTime(int status, OutputStream os, InputStream is, Callback callback) {
        // Only status values 1 to 4 reach the printer.
        if (status > 4) return -3;
        if (status < 1) return -3;
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(status, os, is, callback, true);
    }

    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(os, is, callback, false);
    }

    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String printerVersion, String newPrinterVersion, byte[] packageData, String checkCode, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        // Main control panel upgrade is not supported here. It always reports code 2 and never
        // touches the streams or the idle state.
        callback.onUpdateAbnormal(2);
    }

    @Override
    public int setLabelType(int type, String version, OutputStream os, InputStream is, Callback callback) {
        // Generations 2 and up send any type unchecked and set idle after the send returns.
        if (printerGeneration >= 2) {
            int result = DataSend.printerLabelSetterInstructionSend(type, os, is, callback, true);
            PrintStateManager.getInstance().setIdle(true);
            return result;
        } else {
            // Older generations accept only types 1 and 5. Any other type returns -3 without
            // changing the idle state.
            if (type != 1 && type != 5) {
                return -3;
            } else if (type == 5) {
                // Type 5 needs hardware version 2 or higher and, taking the version checks
                // together, a software version of at least 1.1. For example, software "1.05" falls
                // through to set idle and return -3.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1
                            && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int result = DataSend.printerLabelSetterInstructionSend(type, os, is, callback, true);
                        PrintStateManager.getInstance().setIdle(true);
                        return result;
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2
                            && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                        int result = DataSend.printerLabelSetterInstructionSend(type, os, is, callback, true);
                        PrintStateManager.getInstance().setIdle(true);
                        return result;
                    }
                }
                PrintStateManager.getInstance().setIdle(true);
                return -3;
            } else if (type == 1) {
                // On hardware below version 2, type 1 reports success (0) without sending
                // anything.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                    PrintStateManager.getInstance().setIdle(true);
                    return 0;
                } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    int result = DataSend.printerLabelSetterInstructionSend(type, os, is, callback, true);
                    PrintStateManager.getInstance().setIdle(true);
                    return result;
                }
            }
            return DataSend.printerLabelSetterInstructionSend(type, os, is, callback, true);
        }
    }

    @Override
    public int setLabelMaterial(int labelMaterialType, OutputStream os, InputStream is, Callback callback) {
        // Unsupported on this printer, so the call returns -3 and sends nothing.
        return -3;
    }

    @Override
    public int setPositioningCalibration(int labelPositioningCalibrationValue, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setPrintMode(int mode, OutputStream os, InputStream is, Callback callback) {
        // Mode 1 is accepted as 0 without any instruction being sent; every other mode returns -3.
        if (mode == 1)
            return 0;
        else
            return -3;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setKeyFunction(int keyFunction, int status, OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public int setPrinterTime(int[] printerTime, OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * As an inner, non-static class, it runs the update against the enclosing instance, so
     * progress goes into that instance's lastProgress.
     */
    public class FirmwareUpdateThread extends Thread {

        public final String softwareVersion;
        public final String printerVersion;
        public final String newPrinterVersion;
        public final byte[] packageData;
        public final String checkCode;
        public final OutputStream os;
        public final InputStream is;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(
                final String softwareVersion,
                final String printerVersion,
                final String newPrinterVersion,
                final byte[] packageData,
                final String checkCode,
                final OutputStream os,
                final InputStream is,
                final UpDateDeviceSoftWareCallback callback
        ) {
            this.softwareVersion = softwareVersion;
            this.printerVersion = printerVersion;
            this.newPrinterVersion = newPrinterVersion;
            this.packageData = packageData;
            this.checkCode = checkCode;
            this.os = os;
            this.is = is;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // Everything from the version check to the final callback runs on this thread, so
            // callbacks arrive off the caller's thread.
            startFirmwareUpdate(softwareVersion, printerVersion, newPrinterVersion, packageData, checkCode, os, is, callback);
        }
    }

    /**
     * @property isCancel 取消更新
     */
    public static volatile boolean isCancel;

    /**
     * Opens the update for printers below version 2.0. It sends the start instruction, and the
     * first reply picks one of three outcomes: go on, refused, or invalid.
     */
    public final void verifyAndSend(final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback, final byte[] packageData, final byte[] requestStart) {
        if (isCancel) {
            PrintStateManager.getInstance().setIdle(true);
            return;
        }
        // The reply buffer returned here is passed on to the block loop as its receive buffer, so
        // its length sets how many bytes each read can take.
        byte[] rev = DataSend.updateDeviceSoftwareVersionInstructionSend(requestStart, os, is);
        // Check pattern 0 means the printer accepted the update, so the plain block loop takes
        // over the streams.
        if (DataCheck.isContainData(rev, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) { // 确认升级

            //通知烧录
            runUpdateLoop(os, is, callback, packageData, rev);

        } else if (DataCheck.isContainData(rev, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            // Check pattern 1 is reported as code 5. Any other reply, including none, is reported
            // as code 6.
            callback.onUpdateAbnormal(5);
            PrintStateManager.getInstance().setIdle(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setIdle(true);
        }
    }

    /**
     * Does the same as verifyAndSend, except that an accepted start hands over to the CRC block
     * loop together with the check code.
     */
    public void verifyAndSendWithCrc(final String checkCode, final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback, final byte[] packageData, final byte[] requestStart) {
        if (isCancel) {
            PrintStateManager.getInstance().setIdle(true);
            return;
        }
        byte[] rev = DataSend.updateDeviceSoftwareVersionInstructionSend(requestStart, os, is);
        if (DataCheck.isContainData(rev, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) { // 确认升级
            runCrcUpdateLoop(checkCode, os, is, callback, packageData, rev);
        } else if (DataCheck.isContainData(rev, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.onUpdateAbnormal(5);
            PrintStateManager.getInstance().setIdle(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setIdle(true);
        }
    }

    /**
     * Reads a block request of at least ten bytes. It returns 0 when more blocks remain, 1 when
     * the printer's block offset has reached the package size, and -1 when the frame does not
     * match. Bytes 0 to 2 and 8 to 9 must equal fixed values.
     */
    public final int parseProgressFrame(byte[] rev, int size, UpDateDeviceSoftWareCallback callback) {
        // Byte 7 must equal the XOR of bytes 2 to 6. For example, if bytes 3 to 6 are all zero,
        // byte 7 must equal byte 2.
        if (rev[0] == 85 && rev[1] == 85 && rev[2] == -102 && rev[8] == -86 && rev[9] == -86 && rev[7] == (rev[2]
                ^ rev[3]
                ^ rev[4]
                ^ rev[5]
                ^ rev[6])
        ) {

            // Bytes 3 and 4 form a block index, high byte first. For example, bytes 1 and 2 give
            // 1*256+2 = 258, so send = 258*FW_BLOCK_SIZE. If that is half the package size, div is
            // 0.5, the progress is 50, and the method returns 0.
            int send = (ByteUtil.byte2int(rev[3]) * 256 + ByteUtil.byte2int(rev[4])) * PrinterConstants.FW_BLOCK_SIZE;
            double div = (double) send / size;
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            decimalFormat.format(div);
            int progress = (int) (div * 100);
            // The cast truncates, so a ratio of 0.999 reports 99. A ratio above 1 can report more
            // than 100.
            if (lastProgress != progress) {
                lastProgress = progress;
                callback.onUpgradeProgress(String.valueOf(progress));
            }
            // When send equals or exceeds size, the next step is to verify the firmware rather
            // than send another block.
            if (send < size) return 0;
            else return 1;

        }
        // A mismatched or corrupt frame returns -1, which the block loops treat as an invalid
        // reply.
        return -1;
    }

    /**
     * Plain-path block loop. It waits for the printer's first block request, then answers each
     * request with the requested block and reads the next reply. After the last block it sends the
     * verify instruction and waits for the success or error pattern.
     */
    public final void runUpdateLoop(final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback, final byte[] packageData, byte[] rev) {
        int size = packageData.length;
        try {
            // Any start reply still in the stream is discarded, so the first frame read is the
            // printer's first block request.
            DataSend.clearStream(is, rev);
            // The loop polls up to 100 times with 50 ms sleeps, about 5 seconds. Once data
            // arrives, the method returns from inside this loop whatever the outcome.
            for (int i = 0; i < 100; i++) { // 循环接收总共5s
                int len = is.available();
                if (len > 0) { //如果接收到数据
                    // The read fills rev from the start; the parse methods expect a whole frame at
                    // index 0.
                    is.read(rev);
                    int loopResultCode = 0;
                    frameLoop:
                    while (true) { // 准备轮询分包
                        if (isCancel) {
                            loopResultCode = 2;
                            break;
                        }
                        // rev holds the latest reply at every pass, because each wait below
                        // overwrites it before continuing frameLoop.
                        int checkResultCode = parseProgressFrame(rev, size, callback);
                        if (checkResultCode == 0) { // 发送下一个包
                            // The instruction is built from the reply and the package with mode 0,
                            // then copied from a List<Byte> into a byte array for the stream.
                            List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(rev, 0, packageData, size);
                            byte[] bytes = new byte[byteList.size()];
                            for (int i1 = 0; i1 < bytes.length; i1++) {
                                bytes[i1] = byteList.get(i1);
                            }
                            // Stale bytes are dropped before writing, so the next read after the
                            // write is the reply to this block.
                            DataSend.clearStream(is, rev);
                            os.write(bytes);
                            // It waits up to about 5 seconds for the reply. Any data sends control
                            // back to the top of frameLoop to parse it; a timeout falls through to
                            // the invalid-reply exit.
                            for (int j = 0; j < 100; j++) {
                                int length = is.available();
                                if (length > 0) {
                                    is.read(rev);
                                    continue frameLoop;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (checkResultCode == 1) { // 校验固件
                            // Mode 1 builds the instruction sent after the final block, which asks
                            // the printer to verify the firmware.
                            List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(rev, 1, packageData, size);
                            byte[] bytes = new byte[byteList.size()];
                            for (int i1 = 0; i1 < bytes.length; i1++) {
                                bytes[i1] = byteList.get(i1);
                            }
                            DataSend.clearStream(is, rev);
                            os.write(bytes);
                            for (int j = 0; j < 100; j++) {
                                int length = is.available();
                                if (length > 0) {
                                    is.read(rev);
                                    // A reply that matches neither the success nor the error
                                    // pattern is parsed again as a frame at the top of frameLoop.
                                    if (DataCheck.isContainData(rev, FirmwareUpgradeCodes.FIRMWARE_CHECK_SUCCESS)) {
                                        loopResultCode = 1;
                                        break frameLoop;
                                    } else if (DataCheck.isContainData(rev, FirmwareUpgradeCodes.FIRMWARE_CHECK_ERROR)) {
                                        loopResultCode = 4;
                                        break frameLoop;
                                    }
                                    continue frameLoop;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // 无效应答或等待超时
                        loopResultCode = 3;
                        break;
                    }
                    // In this loop a firmware check error (result 4) falls to the else branch and
                    // is reported as code 6, unlike the CRC loop.
                    if (loopResultCode == 1) { // 固件升级成功
                        // 升级成功
                        callback.onUpgradeSuccess();
                        PrintStateManager.getInstance().setIdle(true);
                        return;
                    } else if (loopResultCode == 2) { // 取消
                        // A cancel during the loop marks the printer idle and reports nothing to
                        // the callback.
                        PrintStateManager.getInstance().setIdle(true);
                        return;
                    } else {
                        // 升级异常
                        callback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setIdle(true);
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
            // 升级异常
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setIdle(true);
            return;
        } catch (
                IOException e) {
            // A read or write failure ends the update with code 6.
            e.printStackTrace();
            // 升级异常
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setIdle(true);
            return;
        }
    }


    /**
     * CRC-path block loop. It first compares the given check code with a CRC of packageData. Next
     * it waits for the printer's CRC request and answers it with the code, then sends blocks with
     * CRC framing. After the check succeeds it sends a finish frame.
     */
    public final void runCrcUpdateLoop(final String hex, final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback, final byte[] packageData, byte[] rev) {
        int size = packageData.length;
        String crcValue = DataGenerator.generateCyclicRedundancyCheckValue(packageData);
        // The comparison ignores case, so "ab12" matches "AB12". On a mismatch, code 4 is reported
        // without any exchange with the printer.
        if (hex.equalsIgnoreCase(crcValue)) {


            try {
                DataSend.clearStream(is, rev);
                for (int i = 0; i < 100; i++) { // 循环接收总共5s
                    int len = is.available();
                    if (len > 0) { //如果接收到数据
                        // Unlike the plain loop, replies here are read with DataSend.readFrame
                        // into rev. Each received and sent frame is logged as hex.
                        DataSend.readFrame(is, rev);
                        LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-接收数据:"+ ByteUtil.toHexLog(rev));
                        int loopResultCode = 0;
                        // The first reply must be the CRC request. Otherwise control falls to the
                        // code 6 exit after this block.
                        if (DataCheck.isContainData(rev, DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeCodes.CRC_CHECK_REQUEST))) {
                            DataSend.clearStream(is, rev);
                            // The check code string itself is sent back to the printer, in an
                            // instruction built by the generator.
                            byte[] cyclicRedundancyCheckSendInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(hex);
                            os.write(cyclicRedundancyCheckSendInstruction);
                            LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-发送数据:"+ ByteUtil.toHexLog(cyclicRedundancyCheckSendInstruction));
                            // It waits up to about 5 seconds for the first block request that
                            // follows the CRC exchange.
                            for (int i1 = 0; i1 < 100; i1++) {
                                int length = is.available();
                                if (length > 0) {
                                    DataSend.readFrame(is, rev);
                                    LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-接收数据:"+ ByteUtil.toHexLog(rev));
                                    frameLoop:
                                    while (true) { // 准备轮询分包
                                        if (isCancel) {
                                            loopResultCode = 2;
                                            break;
                                        }
                                        // CRC frames are thirteen bytes long, so they are parsed
                                        // by parseCrcProgressFrame instead of parseProgressFrame.
                                        int checkResultCode = parseCrcProgressFrame(rev, size, callback);
                                        if (checkResultCode == 0) { // 发送下一个包
                                            List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(rev, 0, packageData, size);
                                            byte[] bs = new byte[byteList.size()];
                                            for (int i2 = 0; i2 < bs.length; i2++) {
                                                bs[i2] = byteList.get(i2);
                                            }
                                            DataSend.clearStream(is, rev);
                                            os.write(bs);
                                            LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-发送数据:"+ ByteUtil.toHexLog(bs));
                                            for (int j = 0; j < 100; j++) {
                                                int length1 = is.available();
                                                if (length1 > 0) {
                                                    DataSend.readFrame(is, rev);
                                                    LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-接收数据:"+ ByteUtil.toHexLog(rev));
                                                    continue frameLoop;
                                                } else {
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else if (checkResultCode == 1) { // 校验固件
                                            List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(rev, 1, packageData, size);
                                            byte[] bytes1 = new byte[byteList.size()];
                                            for (int i2 = 0; i2 < bytes1.length; i2++) {
                                                bytes1[i2] = byteList.get(i2);
                                            }
                                            DataSend.clearStream(is, rev);
                                            os.write(bytes1);
                                            LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-发送升级完成数据:"+ ByteUtil.toHexLog(bytes1));
                                            for (int j = 0; j < 100; j++) {
                                                int length1 = is.available();
                                                if (length1 > 0) {
                                                    DataSend.readFrame(is, rev);
                                                    LogFileUtils.e("D11PrinterInfoSetter","SDK-功能测试-d11固件升级-接收数据:"+ ByteUtil.toHexLog(rev));
                                                    // On success the finish frame is written before
                                                    // success is reported, so the printer is told first.
                                                    if (DataCheck.isContainData(rev, DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeCodes.CRC_CHECK_SUCCESS))) {
                                                        DataSend.clearStream(is, rev);
                                                        byte[] bs = DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeCodes.CRC_UPGRADE_FINISH);
                                                        os.write(bs);
                                                        loopResultCode = 1;
                                                        break frameLoop;
                                                    } else if (DataCheck.isContainData(rev, DataGenerator.generateCyclicRedundancyCheck(FirmwareUpgradeCodes.CRC_CHECK_ERROR))) {
                                                        loopResultCode = 4;
                                                        break frameLoop;
                                                    }
                                                    continue frameLoop;
                                                } else {
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        // 无效应答或等待超时
                                        loopResultCode = 3;
                                        break;
                                    }
                                    if (loopResultCode == 1) { // 固件升级成功
                                        // 升级成功
                                        callback.onUpgradeSuccess();
                                        PrintStateManager.getInstance().setIdle(true);
                                        return;
                                    } else if (loopResultCode == 2) { // 取消
                                        PrintStateManager.getInstance().setIdle(true);
                                        return;
                                    } else if (loopResultCode == 4) { // 固件校验失败
                                        callback.onUpdateAbnormal(4);
                                        PrintStateManager.getInstance().setIdle(true);
                                        return;
                                    } else {
                                        // 升级异常
                                        callback.onUpdateAbnormal(6);
                                        PrintStateManager.getInstance().setIdle(true);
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

                        }
                        // 升级异常
                        callback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setIdle(true);
                        return;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 升级异常
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setIdle(true);
                return;
            } catch (
                    IOException e) {
                e.printStackTrace();
                // 升级异常
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setIdle(true);
                return;
            }
        } else {
            // 固件损坏
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setIdle(true);
            return;
        }
    }

    /**
     * 解析crc升级
     *
     * @param rev  接收数据
     * @param size 大小
     * @return int
     */
    public final int parseCrcProgressFrame(byte[] rev, int size, UpDateDeviceSoftWareCallback callback) {
        // The four check bytes are computed from bytes 2 to 6 and must match bytes 7 to 10. Bytes
        // 0 to 2 and 11 to 12 must equal fixed values. rev must hold at least thirteen bytes, or
        // the index reads throw.
        byte[] bytes = DataGenerator.generateCyclicRedundancyCheckInstruction(new byte[]{rev[2], rev[3], rev[4], rev[5], rev[6]});
        if (rev[0] == 85 && rev[1] == 85 && rev[2] == -102 && rev[11] == -86 && rev[12] == -86
                && rev[7] == bytes[0]
                && rev[8] == bytes[1]
                && rev[9] == bytes[2]
                && rev[10] == bytes[3]

        ) {

            // The progress calculation matches parseProgressFrame: index (byte3*256 + byte4) times
            // FW_BLOCK_SIZE, divided by the package size.
            int send = (ByteUtil.byte2int(rev[3]) * 256 + ByteUtil.byte2int(rev[4])) * PrinterConstants.FW_BLOCK_SIZE;
            double div = (double) send / size;
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            decimalFormat.format(div);
            int progress = (int) (div * 100);
            if (lastProgress != progress) {
                lastProgress = progress;
                callback.onUpgradeProgress(String.valueOf(progress));
            }
            // It returns 0 to request the next block, 1 when the offset has reached the package
            // size and the verify step should run, and -1 for a frame that does not match.
            if (send < size) return 0;
            else return 1;

        }
        return -1;
    }
}
