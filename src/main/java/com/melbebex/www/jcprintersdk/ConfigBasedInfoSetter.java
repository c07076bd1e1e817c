/*
 * Applies printer settings by checking each request against flag strings and ranges in the
 * ConfigBean given through setConfig, then sending one DataSend command. Setters return DataSend's
 * result, 0, -1 when the configuration is missing, or -3 when the request is unsupported. A
 * firmware update runs on its own thread in three stages. doFirmwareUpdate checks the package and
 * builds the command, sendUpdate sends it and reads the printer's answer, and updatePrintData
 * checks the CRC locally and then answers the printer's position requests chunk by chunk until the
 * end signal. Progress and outcome reach the caller only through UpDateDeviceSoftWareCallback.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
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

//打印机设置接口实现类
public class ConfigBasedInfoSetter implements PrinterInfoSetter {

    /**
     * Until setConfig supplies this, every setter that reads it returns -1 or -3 and sends
     * nothing.
     */
    public ConfigBean config;
    //是否取消升级
    public static volatile boolean updateCancelled = false;
    /**
     * Last percentage reported. A progress callback fires only when the value changes, so this is
     * reset before each update. The cancel flag above is static, so it affects every instance.
     */
    public int lastProgress = 0;

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reset needs no configuration, so it works before setConfig has been called.
        return DataSend.printerResetSetterInstructionSend(outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterLanguage(int language,OutputStream outputStream, InputStream inputStream, Callback callback) {
        // An empty flag string counts as missing configuration, giving -1 rather than -3.
        if(config==null||TextUtils.isEmpty(config.language)){ //未获取到配置信息
            return -1;
        }
        try {
            // language is 1-based, so flag string "101" allows 1 and 3 and rejects 2. Values of 0
            // or below make charAt throw, and the catch turns that into -3.
            if(language > config.language.length()){
                return -3;
            }
            if(config.language.charAt(language-1) == '0'){ //该打印机不支持设置该语言
                return -3;   //不支持
            }
        }catch (Exception e){
            return -3;
        }
        // Any flag character other than '0' counts as supported, so with flags 12 both language 1
        // and language 2 are sent.
        return DataSend.printerLanguageSetterInstructionSend(language,outputStream,inputStream,callback,false);
    }

    /**
     * @param labelType 标签类型
     * @param version the printer version
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback 自定义回调
     * @return 结果 -1 未获取到配置信息 -3 打印机不支持此标签类型 其他为指令发送结果
     */
    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same -1 rule as setPrinterLanguage, read from the lableType string.
        if(config==null||TextUtils.isEmpty(config.lableType)){ //未获取到配置信息
            return -1;
        }
        try {
            // Same 1-based flag lookup as setPrinterLanguage, with out-of-range values ending as
            // -3.
            if(labelType > config.lableType.length()){
                return -3;
            }
            if(config.lableType.charAt(labelType-1)=='0'){ //该打印机不支持设置该标签类型
                return -3;
            }
        }catch (Exception e){
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType,outputStream,inputStream,callback,false);
    }

    //不支持设置标签材质
    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns -3 whatever the configuration holds, and sends nothing.
        return -3;
    }

    /**
     * Unlike speed and shutdown time, density is sent with no configuration check, so it works
     * before setConfig.
     */
    @Override
    public int setPrinterDensity(String version,int density,OutputStream outputStream, InputStream inputStream, Callback callback) {
        // density goes to the printer without any config check.
        return DataSend.printerDensitySetterInstructionSend(density,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A missing speed array gives -1.
        if(config==null||config.speed==null){ //未获取到配置信息
            return -1;
        }
        // speed[0] is the maximum and speed[1] the minimum, both inclusive.
        if(speed > config.speed[0]){
            return -3;
        }
        if(speed < config.speed[1]){
            return -3;
        }
        // With speed {5, 1}, values 6 and 0 return -3, while 1 through 5 are sent.
        return DataSend.printerSpeedSetterInstructionSend(speed,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if(config==null||config.supportAutoClose==null){ //未获取到配置信息
            return -1;
        }
        // A maximum of 0 means auto shutdown is unsupported. Otherwise time must lie within
        // [supportAutoClose[1], supportAutoClose[0]].
        if(config.supportAutoClose[0]==0){
            return -3;
        }
        if(time > config.supportAutoClose[0]){
            return -3;
        }
        if(time < config.supportAutoClose[1]){
            return -3;
        }
        // With supportAutoClose {60, 5}, 30 is sent while 4 and 61 return -3.
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time,outputStream,inputStream,callback,false);
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // This only sets a flag. A running update notices it at its next check.
        updateCancelled = true;
    }

    @Override
    public void setUpdateFirmwareRequest(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // The update runs on a new thread and this returns at once. Results arrive only through
        // callback.
        lastProgress = 0;
        // Clearing the flag here means a cancel requested before this call has no effect on the
        // new update.
        updateCancelled = false;
        // firmwareData and crc are checked only later, on that thread, in doFirmwareUpdate and
        // updatePrintData.
        FirmwareUpdateThread upgradeThread = new FirmwareUpdateThread(softwareVersion,hardwareVersion,targetVersion,firmwareData,crc,outputStream,inputStream,callback);
        upgradeThread.start();
    }

    /**
     * Runs one firmware update. It shares lastProgress and the static cancel flag with the
     * enclosing instance.
     */
    public class FirmwareUpdateThread extends Thread{
        /**
         * Copies of the request arguments, read only by run.
         */
        public final String softwareVersion;
        public final String hardwareVersion;
        public final String targetVersion;
        public byte[] firmwareData;
        public final String crc;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.softwareVersion = softwareVersion;
            this.hardwareVersion = hardwareVersion;
            this.targetVersion = targetVersion;
            this.firmwareData = firmwareData;
            this.crc = crc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, as no Runnable was given to the constructor, so
            // doFirmwareUpdate is the whole body.
            super.run();
            doFirmwareUpdate(softwareVersion,hardwareVersion,targetVersion,firmwareData,crc,outputStream,inputStream,callback);
        }
    }

    /**
     * Runs on the update thread. A null package or a null update command ends with code 4 before
     * anything is written to the printer.
     */
    public final void doFirmwareUpdate(final String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, final String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        if (firmwareData == null) { //未获取到升级包
            // Every exit path, success or not, sets the heartbeat back to true.
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(4); //未获取到升级包
            return;
        }
        //1.发送升级指令
        byte[] updateInstruction = DataGenerator.generateUpdateFirmwareInstruction(false,softwareVersion); //生成升级指令
        if(updateInstruction==null){
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // The generated command is handed on and sent in sendUpdate.
        sendUpdate(crc,outputStream,inputStream,callback,firmwareData,updateInstruction); //开始升级
    }

    public final void sendUpdate(final String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, final byte[] firmwareData, byte[] updateInstruction) {
        // A cancel that arrives before the command is sent ends the update with the heartbeat
        // restored and no callback at all.
        if (updateCancelled) { //取消升级
            PrintStateManager.getInstance().setHeartbeat(true);
            return;
        }
        // The reply is matched against check 0, then check 1, then the main control panel marker,
        // and the first match decides.
        byte[] result = DataSend.updateDeviceSoftwareVersionInstructionSendNew(updateInstruction, outputStream, inputStream);
        // Check 0 means the printer accepted the update. Check 1 or the main control panel marker
        // report 5. Anything else, including no reply, reports 6.
        if (DataCheck.isContainData(result, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) { //判断指令是否正确
            //发送升级数据
            updatePrintData(crc, outputStream, inputStream, callback, firmwareData);
        } else if (DataCheck.isContainData(result, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(result, PrinterConstants.UPDATE_MAIN_CONTROL_PANEL)) { //判断指令是否为主控板升级状态
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(5);
        } else {
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(6); //打印机通讯超时
        }
    }

    /**
     * Runs only after the printer has answered the update command with check 0. The printer drives
     * the exchange: it first asks for the CRC, then names positions one after another until it
     * signals the end.
     */
    public final void updatePrintData(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData) {
        // Total package size that printer positions are compared against.
        int length = firmwareData.length;
        //固件校验
        String currentCr = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        // The package is checked before any traffic and a mismatch stops with code 4. crc must not
        // be null.
        if (!crc.equalsIgnoreCase(currentCr)) { //传入的校验码和本地计算的校验码不一致
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
            callback.onUpdateAbnormal(4); //升级包校验失败
            PrintStateManager.getInstance().setHeartbeat(true);
            return;
        }
        try {
            byte[] read_data = new byte[20];
            // timeCount counts 50 ms sleeps. Each of the four waits in this method resets it
            // before polling again.
            int timeCount = 0;
            int readTimeout = 5000;    //接收超时时间5秒
            int setLen = 0;
            // isRead records whether any byte arrived before the wait ran out.
            boolean isRead = false;
            // Polls every 50 ms, up to readTimeout/50 = 100 times (about 5 s). Interrupts are
            // logged and polling goes on.
            while (timeCount < readTimeout / 50) {
                if (inputStream.available() > 0) {
                    setLen = inputStream.available();
                    isRead = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeCount++;
            }
            if (isRead) {
                // A frame is 13 bytes; readFrame waits for the rest of one arriving in pieces.
                // Later reads in the loop reuse this buffer.
                if (setLen > 0) {
                    read_data = new byte[13];
                }
                // The first frame has to be the printer's CRC request; any other frame ends with
                // code 6 in the matching else branch further down.
                DataSend.readFrame(inputStream, read_data);
                PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(read_data));
                //判断校验指令
                if (DataCheck.isContainData(read_data, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_REQUEST))) {//CRC校验指令
                    DataSend.clearStream(inputStream, read_data);
                    //发送校验码
                    byte[] generateInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    // Answers the request with the caller's crc string, which was already found
                    // equal to the locally computed value.
                    outputStream.write(generateInstruction);
                    PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(generateInstruction));
                    //获取升级指令
                    timeCount = 0;
                    // Waits again, up to about 5 s, for the printer's first position frame; if
                    // none arrives the update ends with code 6.
                    isRead = false;
                    while (timeCount < readTimeout / 50) {
                        if (inputStream.available() > 0) {
                            setLen = inputStream.available();
                            isRead = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeCount++;
                    }
                    if (isRead) {
                        if (setLen > 0) {
                            read_data = new byte[13];
                        }
                        DataSend.readFrame(inputStream, read_data);
                        PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(read_data));
                        // status records why the loop ended and selects the single outcome handled
                        // after it.
                        String status = "success";
                        // Each reply names the position the printer wants next.
                        // parseUpdateProgress maps it to 0 (send more), 1 (send the last part and
                        // await the end signal) or -1 (bad frame, ends with code 6).
                        while (true) {
                            // Cancel is checked only here, between exchanges, so a chunk already
                            // sent is still answered.
                            if (updateCancelled) { //开发者主动取消升级
                                status = "cancel";
                                break;
                            }
                            // Also reports progress through the callback whenever the
                            // whole-percent value changes.
                            int generatePosition = parseUpdateProgress(read_data, length, callback);
                            if (generatePosition == 0) {
                                // Builds the chunk for the position named in read_data from the
                                // package of length bytes, passing mode 0 or 1 along.
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(read_data, generatePosition, firmwareData, length);//生成升级指令
                                //发送数据
                                byte[] generateInstruction2 = new byte[byteList.size()];
                                // Unboxes the List<Byte> into the array that is written.
                                for (int i = 0; i < byteList.size(); i++) {
                                    generateInstruction2[i] = byteList.get(i);
                                }
                                //获取升级指令
                                DataSend.clearStream(inputStream, read_data);
                                // The chunk is written in one call; the wait below then allows
                                // about 5 s for the printer's next frame.
                                outputStream.write(generateInstruction2);
                                PrintLogger.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(generateInstruction2));
                                timeCount = 0;
                                isRead = false;
                                while (timeCount < readTimeout / 50) {
                                    if (inputStream.available() > 0) {
                                        isRead = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    timeCount++;
                                }
                                // No reply within about 5 s ends the update with code 6.
                                if (isRead == false) {
                                    status = "refresh";
                                    break;
                                }
                                // The whole next frame, in place of the last one.
                                DataSend.readFrame(inputStream, read_data);
                                // The new frame is parsed at the top of the loop, so the printer
                                // sets the pace one chunk at a time.
                                PrintLogger.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(read_data));
                            } else if (generatePosition == 1) {
                                // The position is at or past the end, so the final part goes out.
                                // The next frame should be the end signal or the failure frame.
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(read_data, generatePosition, firmwareData, length);//生成升级指令
                                byte[] generateSendInstructionWithCrc = new byte[byteList.size()];
                                for (int i = 0; i < byteList.size(); i++) {
                                    generateSendInstructionWithCrc[i] = byteList.get(i);
                                }
                                //获取升级指令
                                DataSend.clearStream(inputStream, read_data);
                                outputStream.write(generateSendInstructionWithCrc);
                                PrintLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(generateSendInstructionWithCrc));
                                timeCount = 0;
                                isRead = false;
                                while (timeCount < readTimeout / 50) {
                                    if (inputStream.available() > 0) {
                                        isRead = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    timeCount++;
                                }
                                // A frame that is neither the end signal nor the failure frame
                                // leaves status alone. The loop then parses that frame again as a
                                // position frame.
                                if (isRead == true) {
                                    DataSend.readFrame(inputStream, read_data);
                                    PrintLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(read_data));
                                    //判断是否是发送结束指令
                                    if (DataCheck.isContainData(read_data, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_SEND_END))) {
                                        // After the end signal the completion frame is written,
                                        // and success is reported without waiting for another
                                        // reply.
                                        DataSend.clearStream(inputStream, read_data);
                                        byte[] generateCyclicRedundancyCheck = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_SEND_COMPLETE);
                                        PrintLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送92完成:" + ByteUtil.toHexLog(generateCyclicRedundancyCheck));
                                        outputStream.write(generateCyclicRedundancyCheck);
                                        status = "success";
                                        break;
                                    } else if (DataCheck.isContainData(read_data, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CHECK_FAILED))) {
                                        // The printer's failure frame is reported as code 4.
                                        status = "fail";
                                        break;
                                    }
                                } else {
                                    status = "refresh";
                                    break;
                                }
                            } else {
                                // parseUpdateProgress returned -1 because the frame was malformed
                                // or its check bytes did not match.
                                status = "refresh";
                                break;
                            }
                        }
                        // Every outcome restores the heartbeat, but a cancel gives no callback.
                        if (status.equals("success")) { //成功
                            // Success sets the heartbeat before the callback, while the fail and
                            // refresh branches call back first.
                            PrintStateManager.getInstance().setHeartbeat(true);
                            callback.onUpgradeSuccess();
                        } else if (status.equals("fail")) { //固件校验失败
                            PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
                            callback.onUpdateAbnormal(4);
                            PrintStateManager.getInstance().setHeartbeat(true);
                        } else if (status.equals("refresh")) { //通讯异常
                            PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
                            callback.onUpdateAbnormal(6);
                            PrintStateManager.getInstance().setHeartbeat(true);
                        } else if (status.equals("cancel")) { //用户主动取消升级
                            PrintStateManager.getInstance().setHeartbeat(true);
                        }
                    } else {
                        // The printer sent no first position frame in time.
                        PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
                        PrintStateManager.getInstance().setHeartbeat(true);
                        callback.onUpdateAbnormal(6);
                    }
                } else {
                    // The first frame was not a CRC request.
                    PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeat(true);
                }
            } else {
                // No byte arrived within about 5 s of starting.
                PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
                PrintStateManager.getInstance().setHeartbeat(true);
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            PrintLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + PrintStateManager.getInstance().getHeartbeat());
            PrintStateManager.getInstance().setHeartbeat(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 处理升级进度
     */
    public final int parseUpdateProgress(byte[] response,int length,UpDateDeviceSoftWareCallback callback) { // 打印机返回发包结果
        // Expected reply frame: 0x55 0x55, command 0x9A at index 2, position in bytes 3-4, check
        // bytes 7-10 computed over bytes 2-6, and 0xAA 0xAA at 11-12, in the 13-byte buffer that
        // updatePrintData reads whole frames into. Any other frame returns -1.
        int crType = -1;
        // response must hold at least 13 bytes. Bytes 2 to 6 are the input of the check computed
        // here.
        byte[] hex = new byte[]{response[2], response[3], response[4], response[5], response[6]};
        byte[] generateCyclicRedundancyCheckInstruction = DataGenerator.generateCyclicRedundancyCheckInstruction(hex);
        if (response[0] == ((byte) 0x55) && response[1] == ((byte) 0x55) && response[2] == ((byte) 0x9A) && response[11] == ((byte) 0xAA) && response[12] == ((byte) 0xAA)) {
            // A frame is used only if all four check bytes match; otherwise -1 comes back and no
            // progress is reported.
            if (response[7] == generateCyclicRedundancyCheckInstruction[0] && response[8] == generateCyclicRedundancyCheckInstruction[1] && response[9] == generateCyclicRedundancyCheckInstruction[2] && response[10] == generateCyclicRedundancyCheckInstruction[3]) {
                // Each position unit stands for 200 package bytes. If bytes 3 and 4 read as 1 and
                // 2, position = (1*256+2)*200 = 51600. With length 103200 that is 50%.
                int position = (ByteUtil.byte2int(response[3]) * 256 + ByteUtil.byte2int(response[4])) * PrinterConstants.FW_BLOCK_SIZE;
                //发送数据
                int max = length;    //总长度
                double value = (double) position / (double) max;
                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                decimalFormat.format(value);
                // The percentage is truncated, not rounded, so 0.999 gives 99. A position past
                // length can give more than 100.
                int process = (int) (value * 100);
                if(lastProgress != process){
                    lastProgress = process;
                    callback.onUpgradeProgress(String.valueOf(process));
                }

                // Reaching or passing length means all data has been sent.
                if (position < max) {      // 继续发送
                    crType = 0;
                } else if (position >= max) {  // 发送完毕
                    crType = 1;
                }
            }
        }
        return crType;
    }

    @Override
    public int setPrinterTime(int[] time, OutputStream outputStream, InputStream inputStream) {
        // Unlike the other setters, missing configuration returns -3 here.
        if(config==null||TextUtils.isEmpty(config.currentTime)){ //未获取到配置信息
            return -3;
        }
        // Only the first flag character is read; anything other than '0' lets the time be sent.
        if(config.currentTime.charAt(0)=='0'){ //该打印机不支持设置时间
            return -3;
        }
        // time is passed through unchecked, and its layout is left to DataSend.setPrinterTime.
        return DataSend.setPrinterTime(time,outputStream,inputStream);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPwd, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // An empty or missing styleSupport string gives -1.
        if(config==null||TextUtils.isEmpty(config.styleSupport)){ //未获取到配置信息
            return -1;
        }
        // The third styleSupport flag gates Wi-Fi setup, so the string must have at least three
        // characters.
        if(config.styleSupport.charAt(2)=='0'){ //该打印机不支持此功能
            return -3;
        }
        // Sends the network name and password and gets back only a boolean.
        boolean isWifiState = DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream,inputStream,wifiName,wifiPwd);
        int result;
        // Only true or false comes back, so any failure maps to -1, the same code as missing
        // configuration.
        if(isWifiState){
            result = 0; //成功
        }else {
            result = -1;
        }
        return result;
    }

    @Override
    public int setKeyFunction(int keyType, int func, OutputStream outputStream, InputStream inputStream) {
        // keyType is a 0-based index into keyBeans and func a 1-based position in that string. Any
        // out-of-range index returns -3.
        if(config==null||config.keyBeans==null||config.keyBeans.size()==0){ //未获取到配置信息
            // An empty key list counts as missing configuration and returns -3.
            return -3;
        }
        char isSupport = '0';
        try {
            // With keyBeans ["011"], keyType 0 with func 2 reads '1' and is sent, and func 1 reads
            // '0' and returns -3. keyType 1 or func 0 throws inside the try and returns -3.
            isSupport = config.keyBeans.get(keyType).charAt(func-1);
        }catch (Exception e){
            return -3;
        }
        if(isSupport=='0'){ //不支持此功能或者key值下标越界
            return -3;
        }
        // Sends the key type and the function as a two-element array, in that order.
        return DataSend.setKeyFunction(new int[]{keyType,func},outputStream,inputStream);
    }

    /**
     * Accepts any level and always returns 0 without contacting the printer.
     */
    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        //不做任何处理
        return 0;
    }

    /**
     * setBluetoothVoice and setDeviceVoice read the same first voiceSupport flag, so a printer
     * allows both or neither.
     */
    @Override
    public int setBluetoothVoice(int volume, OutputStream outputStream, InputStream inputStream) {
        if(config==null||TextUtils.isEmpty(config.voiceSupport)){ // 未获取到数据
            return -1;
        }
        if(config.voiceSupport.charAt(0)=='0'){ //不支持设置蓝牙音量
            return -3;
        }
        // volume is sent unchecked; no range from the configuration applies.
        return DataSend.setBluetoothVoiceSend(volume,outputStream,inputStream);
    }

    @Override
    public int setDeviceVoice(int volume, OutputStream outputStream, InputStream inputStream) {
        if(config==null||TextUtils.isEmpty(config.voiceSupport)){ // 未获取到数据
            return -1;
        }
        if(config.voiceSupport.charAt(0)=='0'){ //不支持设备音量功能
            return -3;
        }
        return DataSend.setDeviceVoiceSend(volume,outputStream,inputStream);
    }

    /**
     * Reports code 2 synchronously on the caller's thread; no thread is started.
     */
    @Override
    public void setMainControlPanelUpgrade(String softwareVersion, String hardwareVersion, String targetVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        //直接回调异常码2
        callback.onUpdateAbnormal(2);
    }

    /**
     * Has no effect; setMainControlPanelUpgrade starts nothing that could be cancelled.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if(config==null||TextUtils.isEmpty(config.printerModel)){ //如果未获取到配置信息
            // An empty printerModel string gives -1.
            return -1;
        }
        // Sends only when the first two flags are both '1'. Otherwise it returns 0 without sending
        // anything, and the string needs at least two characters.
        if(config.printerModel.charAt(0) == '1' && (config.printerModel.charAt(1) == '1')){
            // With flags 11 the mode is sent; with 10 or 01 the method returns 0 without sending.
            return DataSend.setPrintMode(mode,outputStream,inputStream,callback);
        }
        return 0;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No configuration check; the level is sent as given.
        return DataSend.printerAntiSetterSend(level,outputStream,inputStream,callback);
    }

    @Override
    public int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No configuration check; the value is sent as given.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value,outputStream,inputStream,callback,false);
    }

    public void setConfig(ConfigBean config) {
        // Each setter reads this field on every call, so a new bean applies from the next call,
        // and null makes them return -1 or -3 again. The update thread never reads it.
        this.config = config;
    }
}
