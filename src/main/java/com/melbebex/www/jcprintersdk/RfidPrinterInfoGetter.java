/*
 * Specialises the legacy getter for RFID models: the serial and Bluetooth address queries are sent
 * without any version gate, RFID data comes from one read command, and the printing history is
 * really read and parsed. Because the inherited getPrinterRfidParameters calls
 * getPrinterRfidParameter, it picks up this class's RFID read through virtual dispatch.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** @hide */
public class RfidPrinterInfoGetter extends LegacyPrinterInfoGetter {

    /**
     * Getter for RFID-capable models. It overrides the RFID, serial, Bluetooth address and history
     * queries of LegacyPrinterInfoGetter, and reports history and RFID success counts as supported.
     */
    public RfidPrinterInfoGetter(int printerType) {
        super(printerType);
    }

    @Override
    public int getLabelType(OutputStream out, InputStream in, Callback callback) {
        // Sends the same command with the same arguments as the parent version.
        return DataSend.printerLabelGetterInstructionSend(out, in, PrintConstants.LABEL_TYPE_GET, 8, callback, false);
    }

    /**
     * getPrinterRfidParameters inherited from the parent calls this method, so it returns a
     * one-element list holding this RFID read.
     */
    @Override
    public HashMap<String,Object> getPrinterRfidParameter(OutputStream out, InputStream in, Callback callback, String version) {
        // The version is not used; the reply of one RFID read is parsed as is.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(out, in, callback, true));
    }

    @Override
    public String getPrinterSn(OutputStream out, InputStream in, Callback callback) {
        byte[] buffer = PrintConstants.SN_GET;
        // There is no version gate and no check for the unsupported reply, unlike the parent. A
        // missing header gives "-1", and parsing always uses false.
        byte[] orderBuffer = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(out, in, buffer, callback, true), buffer);
        if (orderBuffer == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(orderBuffer, false);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream out, InputStream in, Callback callback) {

        // Same steps as the parent version but without the hardware-version gate, so the command
        // is sent on every call.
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
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String,Object>map = new HashMap<>(2);
        // Unlike the parent, which never sends a query, this reads the history packet with the
        // last argument set to true.
        byte[] bytes = DataSend.printerPrintingHistorySend(out, in, callback, true);
        //如果bytes.length >0 则表示读取到数据包 可以对数据进行解析
        if(bytes.length > 0){
            printingHistoryDataList = DataCheck.printingHistoryData(bytes,callback,false);
        }
        // The status is 0 only when at least one entry was parsed. For example, an empty reply
        // leaves the list empty and gives -1, and the list is stored in either case.
        if(printingHistoryDataList.size()>0){
            map.put("rfidHistoryMetresStatusCode",0);
        }else {
            map.put("rfidHistoryMetresStatusCode",-1);
        }
        map.put("rfidHistoryMetres",printingHistoryDataList);
        return map;
    }
}
