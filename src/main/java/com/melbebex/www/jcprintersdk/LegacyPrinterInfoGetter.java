/*
 * Answers printer queries for older models by sending fixed commands from PrintConstants through
 * DataSend over the given streams and decoding the replies with DataCheck. Several queries are
 * gated first on printerType or on version numbers held in the static JCPrinter.printerInfo, so
 * that object must already be filled in before these methods are called. Results use codes: -3 or
 * "-3" for unsupported, -2 or "-2" when the printer answers with the failure reply, and -1 or "-1"
 * when no matching reply header is found. Many features such as RFID, Wi-Fi, speed and history are
 * not queried at all and return constant unsupported values or default beans.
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

/** @hide */
public class LegacyPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * Type 0 makes the anti-counterfeit, area-code and voice queries return without sending
     * anything.
     */
    public int printerType;

    public LegacyPrinterInfoGetter(int printerType) {
        this.printerType = printerType;
    }
    @Override
    public String getPrinterSn(OutputStream out, InputStream in, Callback callback) {
        // Version numbers below 2, e.g. 1.5, return "-3" without any I/O.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2) {
            return "-3";
        }

        byte[] buffer = PrintConstants.SN_GET;
        byte[] result = DataSend.printerSnGetterInstructionSend(out, in, buffer, callback, false);
        // The unsupported reply is tested before the header parse, so an unsupported printer
        // yields "-3" and not "-1".
        if (DataCheck.isContainData(result, PrintConstants.UNSUPPORTED_RESPONSE)){
            return "-3";
        }
        // parseContainHeadData looks for the reply that matches the sent command's header and
        // returns null when it is absent.
        byte[] orderBuffer = DataCheck.parseContainHeadData(result, buffer);
        if (orderBuffer == null){
            return "-1";
        }
        // The flag depends on the software version: for example, 4.9 parses with true and 5.0 with
        // false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 5) {
            return DataCheck.checkPrinterSn(orderBuffer,true);
        }
        return DataCheck.checkPrinterSn(orderBuffer,false);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream out, InputStream in) {
        // Returns "-3" for type 0; other types send the anti-fake query, and the DataSend result
        // is returned as is.
        if (printerType == 0) {
            return "-3";
        }
        return DataSend.printerGetAntiFake(out, in);
    }

    @Override
    public int getLabelType(OutputStream out, InputStream in, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(out, in, PrintConstants.LABEL_TYPE_GET, 8, callback, false);
    }

    @Override
    public int getPrinterDensity(OutputStream out, InputStream in, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(out, in, PrintConstants.DENSITY_GET, 8, callback, false);
    }

    @Override
    public int getAutoShutDownTime(OutputStream out, InputStream in, Callback callback) {
        // Shutdown time, language and electricity differ only in the command and in the selector
        // passed to checkPrinterInfo (6, 5, 9); the raw reply is handed over unparsed.
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(out, in, PrintConstants.AUTO_SHUTDOWN_TIME_GET, 8, callback, false));
    }

    @Override
    public int getPrinterLanguage(OutputStream out, InputStream in, Callback callback) {
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(out, in, PrintConstants.LANGUAGE_GET, 8, callback, false));
    }

    @Override
    public int getPrinterElectricity(OutputStream out, InputStream in, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(out, in, PrintConstants.ELECTRICITY_GET, 8, callback, false));
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream out, InputStream in, Callback callback) {
        // Unlike the software version query, there is no check for the unsupported reply here, so
        // such a reply ends as "-1" if its header does not match.
        byte[] result = DataSend.printerHardWareVersionGetterInstructionSend(out, in, PrintConstants.HARDWARE_VERSION_GET, 9, callback, false);
        byte[] orderBuffer = DataCheck.parseContainHeadData(result, PrintConstants.HARDWARE_VERSION_GET);
        if (orderBuffer != null) {
            return DataCheck.checkPrinterHardWareVersion(orderBuffer, false);
        }
        return "-1";
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream out, InputStream in, Callback callback) {
        byte[] result = DataSend.printerSoftWareVersionGetterInstructionSend(out, in, PrintConstants.SOFTWARE_VERSION_GET, 9, callback, false);
        if (DataCheck.isContainData(result, PrintConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        byte[] orderBuffer = DataCheck.parseContainHeadData(result, PrintConstants.SOFTWARE_VERSION_GET);
        if (orderBuffer != null) {
            return DataCheck.checkPrinterSoftWareVersion(orderBuffer, false);
        }
        return "-1";
    }

    @Override
    public int getAreaCode(OutputStream out, InputStream in, Callback callback) {
        if (printerType == 0) {
            return 0;
        }
        // Type 0 returns 0 here rather than -3. For other types the header-parse result, possibly
        // null, goes straight to checkAreaCode, and the send is made with true where most queries
        // pass false.
        return DataCheck.checkAreaCode(DataCheck.parseContainHeadData(DataSend.printerAreaGetterInstructionSend(out, in, PrintConstants.AREA_CODE_GET, 9, callback, true), PrintConstants.AREA_CODE_GET));
    }

    @Override
    public int getBluetoothVoice(OutputStream out, InputStream in) {
        if (printerType == 0) {
            return -3;
        }
        // The reply is matched against a response constant, not the sent command, and a missing
        // match gives -1.
        byte[] result = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(out, in), PrintConstants.BLUETOOTH_VOICE_RESPONSE);

        if (result == null) {
            return -1;
        }
        return DataCheck.checkVoice(result);
    }

    @Override
    public int getDeviceVoice(OutputStream out, InputStream in) {
        if (printerType == 0) {
            return -3;
        }
        byte[] result = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(out, in), PrintConstants.DEVICE_VOICE_RESPONSE);

        if (result == null) {
            return -1;
        }
        return DataCheck.checkVoice(result);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream out, InputStream in, Callback callback) {
        // The gate uses the software version with a 4.01 threshold, e.g. 4.0 returns a PrinterInfo
        // marked -3 without any I/O.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.01) {
            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] result = DataSend.getPrinterInformation(out, in, callback, false);
        // The information header is tested first, then unsupported (-3) and failed (-2). Any other
        // reply is still handed to checkPrinterInformation below.
        if (DataCheck.isContainData(result, PrintConstants.PRINTER_INFORMATION_RESPONSE)) {
            return DataCheck.checkPrinterInformation(result, false);
        } else if (DataCheck.isContainData(result, PrintConstants.UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        } else if (DataCheck.isContainData(result, PrintConstants.FAILED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(result, false);
    }

    @Override
    public PrinterTimeBean getPrinterTime(OutputStream out, InputStream in) {
        // These four return default-constructed beans without any I/O.
        return new PrinterTimeBean();
    }

    @Override
    public LogBean getPrinterLog(OutputStream out, InputStream in) {
        return new LogBean();
    }

    @Override
    public QualitySupport getPrintQualitySupport(OutputStream out, InputStream in) {
        return new QualitySupport();
    }

    @Override
    public KeyFunctionBean getKeyFunction(OutputStream out, InputStream in) {
        return new KeyFunctionBean();
    }

    /**
     * Volume, quality, test page and speed are never sent to the printer and always report -3.
     */
    @Override
    public int getVolumeLevel(OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int getPrintQuality(OutputStream out, InputStream in) {
        return -3;
    }

    @Override
    public int getTestPage(OutputStream out, InputStream in) {
        return -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int getPrintMode(OutputStream out, InputStream in, Callback callback) {
        // A constant 1 is returned with no query, unlike the neighbouring methods that return -3.
        return 1;
    }


    @Override
    public String getWifiConfig(OutputStream out, InputStream in, Callback callback) {
        return "-3";
    }

    @Override
    public int getPrinterNetworkState(OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public HashMap<String,Object> getPrinterRfidParameter(OutputStream out, InputStream in, Callback callback,String version) {
        // The three text fields are empty strings and the four numeric ones are -3, giving seven
        // keys in all.
        HashMap<String,Object> map = new HashMap<>(7);
        //标签条码
        map.put("RfidBarCode","");
        //UUID
        map.put("RfidUuid","");
        //耗材批次/序列号
        map.put("RfidBatchSerialNumber","");
        Integer unsupported = -3;
        //整卷纸米数
        map.put("RfidAllPaperMetres",unsupported);
        //已使用纸米数
        map.put("RfidUsedPaperMetres",unsupported);
        //耗材种类
        map.put("RfidConsumablesType",unsupported);
        //当前状态
        map.put("RfidDefaultState",unsupported);
        return map;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream out, InputStream in, Callback callback, String version) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // This always returns a one-element list. The version is passed on, but the single-map
        // method does not read it.
        list.add(getPrinterRfidParameter(out, in, callback, version));
        return list;
    }

    @Override
    public HashMap<String,Object> getPrinterRfidSuccessTimes(OutputStream out, InputStream in, Callback callback) {
        HashMap<String,Object> map = new HashMap<>(3);
        Integer unsupported = -3;
        //当前状态
        map.put("RfidDefaultState",unsupported);
        //总RFID读取次数
        map.put("RfidReadTotalNumber",unsupported);
        //成功总次数
        map.put("RfidReadSuccessNumber",unsupported);
        return map;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream out, InputStream in, Callback callback) {
        // This gate uses the hardware version, not the software one: below 4.01, e.g. 4.0, it
        // returns "-3" without I/O.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 4.01) {
            return "-3";
        }

        // The order is unsupported ("-3"), then failed ("-2"), then the header parse ("-1" if
        // there is no match), and only then the MAC decoding.
        byte[] response = DataSend.getPrinterBluetoothAddress(out, in, PrintConstants.BLUETOOTH_ADDRESS_GET, 13, callback, false);
        if (DataCheck.isContainData(response, PrintConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(response, PrintConstants.FAILED_RESPONSE)) {
            return "-2";
        }

        byte[] restBytes = DataCheck.parseContainHeadData(response, PrintConstants.BLUETOOTH_ADDRESS_GET);
        if (restBytes == null) {
            return "-1";
        }

        return DataCheck.checkPrinterMacAddress(restBytes);
    }

    @Override
    public HashMap<String,Object> getPrintingHistory(OutputStream out, InputStream in, Callback callback) {
        // Always the status -3 with an empty list; no command is sent.
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String,Object>map = new HashMap<>(2);
        //无法获取打印历史状态码 所以给一个错误码-3
        map.put("rfidHistoryMetresStatusCode",-3);
        map.put("rfidHistoryMetres",printingHistoryDataList);
        return map;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return false;
    }
}
