/*
 * Queries a D101 printer over an output and input stream pair. Each method sends one request
 * through DataSend, which is handed both streams, and passes the reply bytes to DataCheck to be
 * parsed into a value. Methods not overridden here come from LegacyPrinterInfoGetter, built with
 * the same protocol version. The string and map results shown report failure as negative codes.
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

public class D101PrinterInfoGetter extends LegacyPrinterInfoGetter {
    public D101PrinterInfoGetter(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The label type is DataSend's int result as it stands; 8 and false are passed with the
        // command unchanged, and false matches the address query while the SN, RFID and history
        // queries pass true.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintConstants.LABEL_TYPE_CMD, 8, callback, false);
    }

    /**
     * Both support flags are fixed to true for this reader.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * Errors come back as strings. "-3" is checked before "-2", so a reply matching both reports
     * "-3". "-1" means the address header was not found.
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply is kept whole so both error markers can be searched in it before the
        // address header is located.
        byte[] printerBluetoothAddress = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrintConstants.BLUETOOTH_ADDRESS_CMD, 13, callback, false);
        if (DataCheck.isContainData(printerBluetoothAddress, PrintConstants.RESPONSE_ERROR_3)) {
            return "-3";
        }
        if (DataCheck.isContainData(printerBluetoothAddress, PrintConstants.RESPONSE_ERROR_2)) {
            return "-2";
        }
        // The header search runs on the same raw reply, and only after both error checks have
        // failed to match.
        byte[] addressData = DataCheck.parseContainHeadData(printerBluetoothAddress, PrintConstants.BLUETOOTH_ADDRESS_CMD);
        if (addressData == null) {
            return "-1";
        }
        // Only the bytes after the BLUETOOTH_ADDRESS_CMD header reach checkPrinterMacAddress,
        // which builds the returned string.
        return DataCheck.checkPrinterMacAddress(addressData);
    }

    /**
     * Returns "-1" when the reply lacks the serial-number header.
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Send and header search are chained in one expression, and the same SN_CMD that was sent
        // is the header searched for in the reply.
        byte[] snData = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintConstants.SN_CMD, callback, true), PrintConstants.SN_CMD);
        if (snData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(snData, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // The map is whatever checkPrinterRfidParameter builds from the RFID reply; unlike
        // getPrintingHistory, no status key is added here.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
    }

    /**
     * The status code is 0 only when at least one record was parsed; an empty reply or no records
     * gives -1. The list is always stored, empty in that case.
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Starts as an empty list so the size check below still works when parsing is skipped.
        ArrayList<PrintingHistoryData> arrayList = new ArrayList<>();
        // Sized for the two keys written below.
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] printerPrintingHistorySend = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // A zero-length reply is never handed to printingHistoryData, so the list stays the empty
        // one created above.
        if (printerPrintingHistorySend.length > 0) {
            arrayList = DataCheck.printingHistoryData(printerPrintingHistorySend, callback, false);
        }
        if (arrayList.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        // Storing the list after the status lets a caller read rfidHistoryMetres without first
        // checking rfidHistoryMetresStatusCode.
        hashMap.put("rfidHistoryMetres", arrayList);
        return hashMap;
    }
}
