/*
 * Answers printer information queries over a given output and input stream pair. Most queries send
 * an instruction through DataSend, strip the reply header with DataCheck.parseContainHeadData and
 * decode the rest with a DataCheck method. Several methods return a fixed value or a new bean and
 * never touch the streams. Failures come back as values: -1 or "-1" when header parsing yields
 * null, -2 or "-2" for a reply containing FAILED_RESPONSE, and -3 or "-3" for a
 * NOT_SUPPORTED_RESPONSE reply, for the protocol version 0 branches and from several stubs. Only
 * the anti-fake, area code and two voice queries read protocolVersion.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.QualitySupport;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoGetterImpl implements PrinterInfoGetter {
    /**
     * Compared only against 0, so any other value, including a negative one, takes the device
     * query path.
     */
    public int protocolVersion;

    /**
     * The version is read on every call, so changing the public field changes later answers.
     */
    public PrinterInfoGetterImpl(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * 获取防伪码
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream sendPort, InputStream receivePort) {
        // Protocol version 0 answers locally and never writes to sendPort.
        if (protocolVersion == 0) {
            return "-3";
        } else {
            // DataSend's string is returned as is; this query has no header parse.
            return DataSend.printerGetAntiFake(sendPort, receivePort);
        }
    }



    /**
     * 获取区域码
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param callback  回调接口
     */
    @Override
    public int getAreaCode(OutputStream sendPort, InputStream receivePort, Callback callback) {
        // Protocol version 0 returns 0 here, not the -3 used by the other version 0 branches.
        if (protocolVersion == 0) {
            return 0;
        } else {
            // The same AREA_CODE_INSTRUCTION serves as the request and as the expected reply
            // header. A null from header parsing goes on to checkAreaCode, because this method has
            // no -1 check.
            byte[] receiverData = DataSend.printerAreaGetterInstructionSend(sendPort, receivePort, PrintConstants.AREA_CODE_INSTRUCTION, 9, callback, true);
            return DataCheck.checkAreaCode(DataCheck.parseContainHeadData(receiverData, PrintConstants.AREA_CODE_INSTRUCTION));
        }
    }

    /**
     * 获取蓝牙按键音
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getBluetoothVoice(OutputStream sendPort, InputStream receivePort) {
        if (protocolVersion == 0) {
            return -3;
        } else {
            // Header parsing uses BLUETOOTH_VOICE_HEAD, and a null result returns -1 before
            // checkVoice, which is shared with getDeviceVoice.
            byte[] voiceData = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(sendPort, receivePort), PrintConstants.BLUETOOTH_VOICE_HEAD);
            if (voiceData == null) {
                return -1;
            }
            return DataCheck.checkVoice(voiceData);
        }
    }
    /**
     * 获取设备按键音
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getDeviceVoice(OutputStream sendPort, InputStream receivePort) {
        if (protocolVersion == 0) {
            return -3;
        } else {
            // Same flow as getBluetoothVoice, but with the device send call and DEVICE_VOICE_HEAD.
            byte[] voiceData = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(sendPort, receivePort), PrintConstants.DEVICE_VOICE_HEAD);
            if (voiceData == null) {
                return -1;
            }
            return DataCheck.checkVoice(voiceData);
        }
    }

    /**
     * 获取标签类型
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param labelTypeCallback  回调接口
     */
    @Override
    public int getLabelType(OutputStream sendPort, InputStream receivePort, Callback labelTypeCallback) {
        // The int from DataSend is returned directly, with no DataCheck step and no protocol
        // version check.
        return DataSend.printerLabelGetterInstructionSend(sendPort, receivePort, PrintConstants.LABEL_TYPE_INSTRUCTION, 8, labelTypeCallback, false);
    }

    /**
     * 获取打印浓度
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerDensityCallback  回调接口
     */
    @Override
    public int getPrinterDensity(OutputStream sendPort, InputStream receivePort, Callback printerDensityCallback) {
        // Same direct return as getLabelType, using DENSITY_INSTRUCTION.
        return DataSend.printerDensityGetterInstructionSend(sendPort, receivePort, PrintConstants.DENSITY_INSTRUCTION, 8, printerDensityCallback, false);
    }

    /**
     * 获取打印机电量
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param callback  回调接口
     */
    @Override
    public int getPrinterElectricity(OutputStream sendPort, InputStream receivePort, Callback callback) {
        byte[] mResultPrinterEle = DataSend.printerElectricityGetterInstructionSend(sendPort, receivePort,
                PrintConstants.ELECTRICITY_INSTRUCTION, 8, callback, false);
        // checkPrinterInfo decodes the raw reply with no header parse first; getPrinterLanguage
        // calls the same method with 5 instead of 9.
        return DataCheck.checkPrinterInfo(9, mResultPrinterEle);
    }

    /**
     * 获取打印机硬件版本号
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerHardWareVersionCallback  回调接口
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream sendPort, InputStream receivePort, Callback printerHardWareVersionCallback) {
        byte[] receiverData = DataSend.printerHardWareVersionGetterInstructionSend(sendPort, receivePort,
                PrintConstants.HARDWARE_VERSION_INSTRUCTION, 9, printerHardWareVersionCallback, false);
        // A null header parse returns "-1" before checkPrinterHardWareVersion is reached.
        byte[] versionData = DataCheck.parseContainHeadData(receiverData, PrintConstants.HARDWARE_VERSION_INSTRUCTION);
        if (versionData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(versionData, false);
    }

    /**
     * 获取打印机型号
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerInfoCallback  回调接口
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream sendPort, InputStream receivePort, Callback printerInfoCallback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] printerInfoData = DataSend.getPrinterInformation(sendPort, receivePort, printerInfoCallback, false);
        // 根据返回数据判断设置 isSupportGetPrinterInfo 标志
        if (DataCheck.isContainData(printerInfoData, PrintConstants.NOT_SUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        } else if (DataCheck.isContainData(printerInfoData, PrintConstants.FAILED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        } else {
            // In this case the returned object is the one built by checkPrinterInformation, not
            // the printerInfo created above.
            return DataCheck.checkPrinterInformation(printerInfoData, false);
        }
    }
    /**
     * 获取打印机语言
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerLanguageCallback  回调接口
     */
    @Override
    public int getPrinterLanguage(OutputStream sendPort, InputStream receivePort,
                                  Callback printerLanguageCallback) {
        byte[] mResultPrinterLa = DataSend.printerLanguageGetterInstructionSend(sendPort, receivePort,
                PrintConstants.LANGUAGE_INSTRUCTION, 8, printerLanguageCallback, false);
        return DataCheck.checkPrinterInfo(5, mResultPrinterLa);
    }


    /**
     * 获取 蓝牙地址
     * @return 蓝牙地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream sendPort, InputStream receivePort, Callback callback) {
        byte[] receiverData = DataSend.getPrinterBluetoothAddress(sendPort, receivePort, PrintConstants.BLUETOOTH_ADDRESS_INSTRUCTION, 13, callback, false);
        // Checks run in the order -3, -2, then a header parse that returns -1 on null, so a
        // recognised status reply never reaches checkPrinterMacAddress.
        if (DataCheck.isContainData(receiverData, PrintConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        } else if (DataCheck.isContainData(receiverData, PrintConstants.FAILED_RESPONSE)) {
            return "-2";
        } else {
            byte[] bluetoothAddressData = DataCheck.parseContainHeadData(receiverData, PrintConstants.BLUETOOTH_ADDRESS_INSTRUCTION);
            if (bluetoothAddressData == null) {
                return "-1";
            }
            return DataCheck.checkPrinterMacAddress(bluetoothAddressData);
        }
    }
    /**
     * 获取打印机序列号
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerSnCallback  回调接口
     */
    @Override
    public String getPrinterSn(OutputStream sendPort, InputStream receivePort, Callback printerSnCallback) {
        byte[] receiverData = DataSend.printerSnGetterInstructionSend(sendPort, receivePort, PrintConstants.SN_INSTRUCTION, printerSnCallback, false);
        byte[] printerSnData = DataCheck.parseContainHeadData(receiverData, PrintConstants.SN_INSTRUCTION);
        if (printerSnData == null) {
            return "-1";
        }
        // Reads the shared static JCPrinter.printerInfo, so the result depends on the software
        // version stored there at the time of the call. A version of 1.5 passes true to
        // checkPrinterSn, and 2.0 passes false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return DataCheck.checkPrinterSn(printerSnData,true);
        } else {
            return DataCheck.checkPrinterSn(printerSnData,false);
        }
    }
    /**
     * 获取打印机固件版本号
     * @param printerSoftWareVersionCallback 回调接口
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream sendPort, InputStream receivePort, Callback printerSoftWareVersionCallback) {
        byte[] receiverData = DataSend.printerSoftWareVersionGetterInstructionSend(sendPort, receivePort,
                PrintConstants.SOFTWARE_VERSION_INSTRUCTION, 9, printerSoftWareVersionCallback, false);
        // A null header parse returns "-1", as in getPrinterHardWareVersion.
        byte[] versionData = DataCheck.parseContainHeadData(receiverData, PrintConstants.SOFTWARE_VERSION_INSTRUCTION);
        if (versionData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(versionData, false);
    }

    /**
     * 获取打印头移动打印速度
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     * @param printerSpeedCallback  回调接口
     */
    @Override
    public int getPrinterSpeed(OutputStream sendPort, InputStream receivePort, Callback printerSpeedCallback) {
        // Returns the DataSend int directly, with no decoding step.
        return DataSend.printerSpeedGetterInstructionSend(sendPort, receivePort, PrintConstants.SPEED_INSTRUCTION, 8, printerSpeedCallback, false);
    }

    /**
     * 获取按键功能
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public KeyFunctionBean getKeyFunction(OutputStream sendPort, InputStream receivePort) {
        // Built without any stream I/O, like the other stub methods below that return fixed values
        // or new beans.
        return new KeyFunctionBean();
    }

    /**
     * 获取测试页
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getTestPage(OutputStream sendPort, InputStream receivePort) {
        return -3;
    }

    /**
     * 获取打印模式
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getPrintMode(OutputStream sendPort, InputStream receivePort, Callback getPrintModeCallback) {
        // Always reports 2, ignoring the callback and the streams.
        return 2;
    }

    /**
     * 获取打印机自动关机时间
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getAutoShutDownTime(OutputStream sendPort, InputStream receivePort, Callback getAutoShutDownTimeCallback) {
        return -3;
    }

    /**
     * 获取打印机音量
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public int getVolumeLevel(OutputStream sendPort, InputStream receivePort, Callback volumeLevelCallback) {
        return -3;
    }

    /**
     * 获取打印机时间
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public PrinterTimeBean getPrinterTime(OutputStream sendPort, InputStream receivePort) {
        return new PrinterTimeBean();
    }

    /**
     * 获取WiFi配置信息
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public String getWifiConfig(OutputStream sendPort, InputStream receivePort, Callback wifiConfigCallback) {
        return "-3";
    }

    /**
     * 获取打印机Log
     * @param sendPort  发送串口
     * @param receivePort  接收串口
     */
    @Override
    public LogBean getPrinterLog(OutputStream sendPort, InputStream receivePort) {
        return new LogBean();
    }

    /**
     * 获取打印机网络状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream sendPort, InputStream receivePort, Callback callback) {
        return -3;
    }

    /**
     * 获取打印质量
     */
    @Override
    public int getPrintQuality(OutputStream sendPort, InputStream receivePort) {
        return -3;
    }

    /**
     * 获取打印机质量支持信息
     */
    @Override
    public QualitySupport getPrintQualitySupport(OutputStream sendPort, InputStream receivePort) {
        return new QualitySupport();
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream sendPort, InputStream receivePort, Callback printerRfidParameterCallback, String softwareVersion) {
        // Capacity 7 fits the seven placeholder keys put below; this map is discarded when the
        // device path is taken.
        HashMap<String, Object> printerRfidParameter = new HashMap<>(7);
        // Double.parseDouble throws NumberFormatException for text such as "V1.2" and
        // NullPointerException for null, and neither is caught here. For example, "1.01" queries
        // the device, while "1.0" gets the placeholders.
        if (Double.parseDouble(softwareVersion) >= 1.01) {
            byte[] receiverData = DataSend.printerRFIDInfoGetterInstructionSend(sendPort, receivePort,
                    printerRfidParameterCallback, true);
            return DataCheck.checkPrinterRfidParameter(receiverData);
        } else {
            // The placeholders are empty strings for the text fields and -3 for the numeric ones.
            printerRfidParameter.put("RfidUuid", "");
            printerRfidParameter.put("RfidBarCode", "");
            printerRfidParameter.put("RfidBatchSerialNumber", "");
            printerRfidParameter.put("RfidAllPaperMetres", -3);
            printerRfidParameter.put("RfidUsedPaperMetres", -3);
            printerRfidParameter.put("RfidConsumablesType", -3);
            printerRfidParameter.put("RfidDefaultState", -3);
        }
        return printerRfidParameter;
    }


    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream sendPort, InputStream receivePort, Callback printerRfidParametersCallback, String softwareVersion) {
        List<HashMap<String, Object>> rfidData = new ArrayList<>();
        // Wraps the single map from getPrinterRfidParameter in a list of one, so the same version
        // rule applies here.
        rfidData.add(getPrinterRfidParameter(sendPort, receivePort, printerRfidParametersCallback, softwareVersion));
        return rfidData;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream sendPort, InputStream receivePort, Callback printerRfidSuccessTimesCallback) {
        byte[] receiverData = DataSend.getPrinterRfidSuccessTimes(sendPort, receivePort, printerRfidSuccessTimesCallback, false);
        // The raw reply goes to DataCheck with no header parse or status check in this method.
        return DataCheck.getPrinterRfidSuccessTimes(receiverData);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream sendPort, InputStream receivePort, Callback printerPrintingHistoryCallback) {
        ArrayList<PrintingHistoryData> printingHistoryDataArrayList = new ArrayList<>();
        HashMap<String, Object> printerDataHashMap = new HashMap<>(2);
        byte[] receiverData = DataSend.printerPrintingHistorySend(sendPort, receivePort, printerPrintingHistoryCallback, false);
        // An empty reply skips parsing, so the list stays empty and the status code below becomes
        // -1.
        if (receiverData.length > 0) {
            printingHistoryDataArrayList = DataCheck.printingHistoryData(receiverData, printerPrintingHistoryCallback, true);
        }

        if (printingHistoryDataArrayList.size() > 0) {
            // 0 means at least one history entry was parsed. The rfidHistoryMetres key is always
            // present and holds an empty list on failure.
            printerDataHashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            printerDataHashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        printerDataHashMap.put("rfidHistoryMetres", printingHistoryDataArrayList);

        return printerDataHashMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }
}
