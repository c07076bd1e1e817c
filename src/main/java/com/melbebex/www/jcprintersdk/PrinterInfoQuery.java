/*
 * Reads printer settings and records over the given streams. Each query sends through DataSend and
 * classifies the reply with DataCheck, which marks unsupported replies -3, failed replies -2 and
 * unparsable data -1. The RFID queries depend on the static JCPrinter.printerInfo, which must be
 * filled before they are called. Map results always carry their keys, so callers get a status and
 * data even on failure.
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

/**
 * 打印机获取信息类
 */
public class PrinterInfoQuery extends LegacyPrinterQuery {


    /**
     * Instantiates a new Printer info query.
     */
    public PrinterInfoQuery(int supportLevel) {
        // The support level is passed on to LegacyPrinterQuery.
        super(supportLevel);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_HEAD, 8, callback, false);
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.DENSITY_HEAD, 8, callback, false);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] printerInfoData = DataSend.getPrinterInformation(outputStream, inputStream, callback,false);
        // The unsupported reply is checked before the failed one, and each returns an otherwise
        // empty PrinterInfo that carries only the status code.
        if (DataCheck.isContainData(printerInfoData, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(printerInfoData,PrinterConstants.FAILED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(printerInfoData,false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        //判断是否支持获取打印机的RFID信息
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
        } else {
            byte[] rfidInfo = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback,false);
            return DataCheck.checkPrinterRfidParameter(rfidInfo);
        }
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Answered from the cached printerInfo without contacting the printer.
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The heartbeat is turned off for this exchange so it does not write into the streams
        // mid-reply, and it is turned on again before the reply is parsed.
        HeartbeatManager.getInstance().setEnabled(false);
        byte[] getPrinterRfidSuccessTimesByte = DataSend.getPrinterRfidSuccessTimes(outputStream,inputStream,callback,false);
        HeartbeatManager.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(getPrinterRfidSuccessTimesByte);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] headData = PrinterConstants.SN_HEAD;
        byte[] printerData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, headData, callback,false);
        // The status travels as the strings "-3", "-2" and "-1" in place of a serial number.
        if (DataCheck.isContainData(printerData,PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        } else if (DataCheck.isContainData(printerData, PrinterConstants.FAILED_RESPONSE)) {
            return "-2";
        }

        // The serial bytes are taken from behind SN_HEAD, and null means the head was not found,
        // which gives "-1".
        byte[] getPrinterSnBytes = DataCheck.parseContainHeadData(printerData, headData);

        if (getPrinterSnBytes == null) {
            return "-1";
        }
         return DataCheck.checkPrinterSn(getPrinterSnBytes,false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.SPEED_HEAD, 8, callback, false);
    }


    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The list is created first, so every path puts a list, empty on failure, under
        // rfidHistoryMetres.
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String, Object> historyHashMap = new HashMap<>(2);
        byte[] printingHistoryBytes = DataSend.printerPrintingHistorySend(outputStream, inputStream,callback, false);
        // In this method the failed reply is checked before the unsupported one.
        if (DataCheck.isContainData(printingHistoryBytes,PrinterConstants.FAILED_RESPONSE)) {
            historyHashMap.put("rfidHistoryMetresStatusCode", -2);
            historyHashMap.put("rfidHistoryMetres", printingHistoryDataList);
            return historyHashMap;
        } else if (DataCheck.isContainData(printingHistoryBytes,PrinterConstants.NOT_SUPPORTED_RESPONSE)){
            historyHashMap.put("rfidHistoryMetresStatusCode", -3);
            historyHashMap.put("rfidHistoryMetres", printingHistoryDataList);
            return historyHashMap;
        } else  if (printingHistoryBytes.length > 0) {
            printingHistoryDataList = DataCheck.printingHistoryData(printingHistoryBytes,callback, false);
            historyHashMap.put("rfidHistoryMetresStatusCode", 0);
        }else{
            historyHashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        historyHashMap.put("rfidHistoryMetres", printingHistoryDataList);
        return historyHashMap;
    }






    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // Both support checks return true for this printer without asking it.
        return true;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state is not available here, so -3 is returned without touching the streams.
        return 0xfffffffd;
    }

}
