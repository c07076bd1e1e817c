/*
 * Answers read-only printer queries by sending a fixed instruction with DataSend over the caller's
 * streams and turning the reply into an int, a PrinterInfo or a map with DataCheck. In the code
 * here, -3 means not supported and -2 means the instruction failed; the history map adds -1 for an
 * empty reply and 0 for success. The RFID methods read the shared static JCPrinter.printerInfo, so
 * it must be set before they are called. No state is kept between calls.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LegacyPrinterQuery extends ProtocolV1InfoGetter {

    public LegacyPrinterQuery(int supportLevel) {
        super(supportLevel);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, FibocomConstants.labelTypeInstruction, 8, callback, false);
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, FibocomConstants.printerDensityInstruction, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, FibocomConstants.printerSpeedInstruction, 8, callback, false);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfoGet = new PrinterInfo();

        byte[] printerInformation = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // Not-supported is checked before failed, so a reply with both markers is reported as -3.
        // Either way the result is a bare PrinterInfo with only the support flag set.
        if(DataCheck.isContainData(printerInformation, FibocomConstants.INSTRUCTION_NOT_SUPPORTED)) {
            printerInfoGet.setIsSupportGetPrinterInfo(-3);
            return printerInfoGet;

        }

        if(DataCheck.isContainData(printerInformation, FibocomConstants.INSTRUCTION_FAILED)) {
            printerInfoGet.setIsSupportGetPrinterInfo(-2);
            return printerInfoGet;
        }
        // Only a reply with neither marker is parsed into a full PrinterInfo.
        return DataCheck.checkPrinterInformation(printerInformation, false);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The network state is never queried here; the fixed -3 matches the not-supported code
        // used elsewhere in this class.
        return -3;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // When RFID is unsupported, the same seven keys are returned without any I/O. Text fields
        // are empty and number fields are -3, so callers can read the map the same way in both
        // cases.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> hashMap = new HashMap<>(7);
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
            hashMap.put("RfidAllPaperMetres", -3);
            hashMap.put("RfidUsedPaperMetres", -3);
            hashMap.put("RfidConsumablesType", -3);
            hashMap.put("RfidDefaultState", -3);
            return hashMap;
        }
        byte[] rfidInfoData = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(rfidInfoData);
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
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Starting with an empty list means every return path puts a non-null list under
        // rfidHistoryMetres.
        ArrayList<PrintingHistoryData> data = new ArrayList<>();
        HashMap<String, Object> historyHashMap = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Here failed is checked before not-supported, the reverse of getPrinterInformation, so a
        // reply with both markers gives -2.
        if(DataCheck.isContainData(bytes, FibocomConstants.INSTRUCTION_FAILED)) {
            historyHashMap.put("rfidHistoryMetresStatusCode", -2);
            historyHashMap.put("rfidHistoryMetres", data);
            return historyHashMap;
        }

        if(DataCheck.isContainData(bytes, FibocomConstants.INSTRUCTION_NOT_SUPPORTED)) {
            historyHashMap.put("rfidHistoryMetresStatusCode", -3);
            historyHashMap.put("rfidHistoryMetres", data);
            return historyHashMap;
        }
        // An empty reply is reported as -1 with an empty list. Only a non-empty reply without
        // either marker is parsed and marked 0.
        if (bytes.length > 0) {
            data = DataCheck.printingHistoryData(bytes, callback, false);
            historyHashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            historyHashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        historyHashMap.put("rfidHistoryMetres", data);
        return historyHashMap;
    }
}
