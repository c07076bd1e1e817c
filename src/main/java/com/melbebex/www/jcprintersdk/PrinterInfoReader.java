/*
 * Reads printer properties over the device streams. Each method sends a request through DataSend,
 * most of them with a header constant, and then DataCheck checks for and strips that header before
 * parsing. The string getters return "-1" when the reply lacks the expected header; only the
 * Bluetooth address getter also returns "-2" for an error reply and "-3" for an unsupported one.
 * The capability flags are fixed: RFID writing is reported unsupported, and success RFID and
 * history are reported supported.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 打印机信息获取实现类
 *
 */
public class PrinterInfoReader extends LegacyPrinterInfoGetter {


    public PrinterInfoReader(int protocolVersion) {
        super(protocolVersion);
    }

    /**
     * 获取打印机标签纸类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The result comes straight from DataSend, with no header or error check here.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintConstants.LABEL_TYPE_HEAD, 8, callback, false);
    }

    /**
     * 获取打印机蓝牙地址 BLUETOOTH_ADDRESS
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] dataHead = PrintConstants.BLUETOOTH_ADDRESS_HEAD;

        byte[] dataBody = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, dataHead, 13, callback, false);
        // The unsupported reply is checked before the error reply, and both are checked before the
        // header match, so a reply carrying the unsupported marker returns "-3" whatever else it
        // holds.
        if (DataCheck.isContainData(dataBody, PrintConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(dataBody, PrintConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        //校验数据头
        byte[] response = DataCheck.parseContainHeadData(dataBody, dataHead);
        if (response == null) {
            // not match any data
            return "-1";
        }

        return DataCheck.checkPrinterMacAddress(response);
    }

    /**
     * 获取打印机硬件版本 HARDWARE_VERSION
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] dataHead = PrintConstants.HARDWARE_VERSION_HEAD;

        byte[] dataBody = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, dataHead, 9, callback, true);
        //校验头
        byte[] response = DataCheck.parseContainHeadData(dataBody, dataHead);
        if (response == null) {
            // not match any data
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(response, false);
    }

    /**
     * 获取打印机RFID信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String deviceSoftWareVersion) {
        // No header check is done here; the whole raw reply goes to DataCheck to parse.
        byte[] dataBody = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true);
        return DataCheck.checkPrinterRfidParameter(dataBody);
    }

    /**
     * 获取打印机序列号 SERIAL_NUMBER
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] dataHead = PrintConstants.SN_HEAD;

        byte[] dataBody = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, dataHead, callback, true);
        byte[] response = DataCheck.parseContainHeadData(dataBody, dataHead);
        if (response == null) {
            return "-1";
        }
        //固件版本低于1.0时按兼容方式解析序列号
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1) {
            return DataCheck.checkPrinterSn(response, true);
        } else {
            return DataCheck.checkPrinterSn(response, false);
        }
    }

    /**
     * 获取打印机固件版本 FIRMWARE_VERSION
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] dataHead = PrintConstants.SOFTWARE_VERSION_HEAD;

        byte[] dataBody = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, dataHead, 9, callback, true);
        //校验头
        byte[] response = DataCheck.parseContainHeadData(dataBody, dataHead);
        if (response == null) {
            // not match any data
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(response, false);
    }

    /**
     * 获取打印机打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> mesList = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] dataBody = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing and leaves the list empty.
        if (dataBody.length > 0) {
            mesList = DataCheck.printingHistoryData(dataBody, callback, false);
        }
        // The status code is 0 when at least one history record was parsed and -1 otherwise; the
        // list is always included, empty when none were parsed.
        if (mesList.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", mesList);
        return hashMap;
    }


    /**
     * 是否支持写入RFID
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    /**
     * 是否支持获取打印成功RFID信息
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 是否支持打印历史
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }
}
