/*
 * Answers printer-information queries for printers that speak protocol 1, where many queries get
 * no reply. Each getter either sends one command through DataSend and hands the reply to DataCheck
 * for decoding, or returns a fixed value without touching the streams. The string getters share
 * one sequence: a reply containing the unsupported marker gives "-3", one containing the busy
 * marker gives "-2", and a reply in which the part for the sent command can't be found gives "-1".
 * Several getters are gated on the software version held in JCPrinter.printerInfo, which must be
 * filled in before they run, and some are gated on supportLevel.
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

/**
 * 用于处理协议1，没有返回信息的情况
 */
public class ProtocolV1InfoGetter implements PrinterInfoGetter {
    /**
     * Fixed by the constructor; a value of 0 makes getAntiCounterfeiKey, getDeviceVoice and
     * getBluetoothVoice return -3, and getAreaCode return 0, without sending anything.
     */
    public int supportLevel;

    public ProtocolV1InfoGetter(int supportLevel) {
        this.supportLevel = supportLevel;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        // Compares the software version against 1.19, so 1.18 gives false and 1.19 or 1.20 gives
        // true; getPrintingHistory uses the same cutoff, so this answer matches whether that
        // method actually queries the printer.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // Same 1.19 cutoff as the history check; getPrinterRfidSuccessTimes itself does not test
        // the version.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.softwareVersionCommand, 9, callback, false);
        // Both markers are tested before parsing, unsupported first, so a reply carrying either
        // one never reaches version decoding.
        if (DataCheck.isContainData(response, PrinterConstants.unsupportedResponse))
            return "-3";

        if (DataCheck.isContainData(response, PrinterConstants.busyResponse))
            return "-2";

        // Null here means the part of the reply that belongs to the version command wasn't found,
        // and it is reported as "-1".
        byte[] responseData = DataCheck.parseContainHeadData(response, PrinterConstants.softwareVersionCommand);
        if (responseData == null)
            return "-1";
        return DataCheck.checkPrinterSoftWareVersion(responseData, false);
    }

    @Override
    public int getPrintQuality(OutputStream outputStream, InputStream inputStream) {
        // Quality, volume, speed and language aren't queried on this protocol; each returns -3,
        // the same code the version getters give for an unsupported reply.
        return -3;
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return  -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print mode isn't queried; 1 is returned for every printer.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same unsupported, busy and not-found sequence as getPrinterSoftWareVersion, using the
        // hardware command.
        byte[] response = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.hardwareVersionCommand, 9, callback, false);
        if (DataCheck.isContainData(response, PrinterConstants.unsupportedResponse))
            return "-3";

        if (DataCheck.isContainData(response, PrinterConstants.busyResponse))
            return "-2";

        byte[] responseData = DataCheck.parseContainHeadData(response, PrinterConstants.hardwareVersionCommand);
        if (responseData ==  null)
            return "-1";
        return DataCheck.checkPrinterHardWareVersion(responseData, false);
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density is decoded inside DataSend, and its int result is returned unchanged.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.densityCommand, 8, callback, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print state tracking is switched off only while the command is sent and read, and is
        // switched back on before the reply is decoded.
        PrintStateManager.getInstance().setEnabled(false);
        byte[] response = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterConstants.electricityCommand, 8, callback, false);
        PrintStateManager.getInstance().setEnabled(true);
        return DataCheck.checkPrinterInfo(9, response);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // Without support, -3 is returned without any exchange with the printer.
        if (supportLevel == 0) {
            return "-3";
        }
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    @Override
    public PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream) {
        // Time, log and key-function queries return freshly constructed beans without contacting
        // the printer.
        return new PrinterTimeBean();
    }

    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        return new LogBean();
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.labelTypeCommand, 8, callback, false);
    }

    @Override
    public KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream) {
        return new KeyFunctionBean();
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if(supportLevel == 0) {
            return -3;
        }
        // Unlike the version getters, no busy or unsupported marker is checked; only a missing
        // command part yields -1 before checkVoice decodes the value.
        byte[] res = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        res = DataCheck.parseContainHeadData(res, PrinterConstants.deviceVoiceCommand);
        if(res == null) return -1;
        return DataCheck.checkVoice(res);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if(supportLevel == 0) {
            return -3;
        }
        // Same flow as getDeviceVoice, using the Bluetooth voice command.
        byte[] res = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        res = DataCheck.parseContainHeadData(res, PrinterConstants.bluetoothVoiceCommand);
        if(res == null) return -1;
        return DataCheck.checkVoice(res);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.snCommand, callback, false);
        // The serial number read follows the same marker and not-found sequence as the version
        // getters.
        if(DataCheck.isContainData(response, PrinterConstants.unsupportedResponse))
            return "-3";

        if (DataCheck.isContainData(response, PrinterConstants.busyResponse))
            return "-2";

        byte[] responseData = DataCheck.parseContainHeadData(response, PrinterConstants.snCommand);
        if(responseData ==  null)
            return "-1";
        // The decoding flag depends on the firmware: 1.99 passes true, while 2.00 and above pass
        // false.
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.00)
            return DataCheck.checkPrinterSn(responseData, true);
        else
            return DataCheck.checkPrinterSn(responseData, false);
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A busy query runs first; a -2 or -1 from it is returned as is and skips the
        // shutdown-time read, while any other result lets the read go ahead.
        int result = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if(result == -2)
            return -2;
        if(result == -1)
            return  -1;

        byte[] response = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterConstants.autoShutDownTimeCommand, 8, callback, false);
        return DataCheck.checkPrinterInfo(6, response);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {

        // From 1.27 on, only a busy query is sent: busy gives -2, every other result gives 0, and
        // no network data is read; older firmware gets -3.
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.27) {
            int result = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
            if(result == -2)
                return  -2;
            return 0;
        }
        return -3;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Only one parameter set is read, so the list always holds exactly one map.
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));
        return list;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        byte[] response = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(response);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        // No information query is sent; the returned object only carries -3 as its support flag.
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same tracking switch-off around the exchange as getPrinterElectricity.
        PrintStateManager.getInstance().setEnabled(false);
        byte [] response = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrintStateManager.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(response);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The returned map always holds the two keys rfidHistoryMetresStatusCode and
        // rfidHistoryMetres; the list stays empty unless a non-empty reply is parsed.
        ArrayList<PrintingHistoryData> list = new ArrayList<PrintingHistoryData>();
        HashMap<String, Object> hashMap = new HashMap<>(2);

        // Below 1.19 the printer isn't asked, which matches isSupportGetPrinterHistory.
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", list);
            return hashMap;
        }
        byte[] response = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Busy is tested before unsupported here, the reverse of the version getters, so a reply
        // containing both markers gives -2.
        if (DataCheck.isContainData (response, PrinterConstants.busyResponse))
        {
            hashMap.put("rfidHistoryMetresStatusCode", -2);
            hashMap.put("rfidHistoryMetres", list);
            return hashMap;
        }

        if (DataCheck.isContainData(response, PrinterConstants.unsupportedResponse))
        {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", list);
            return hashMap;
        }

        // A non-empty reply is parsed and marked 0; an empty one leaves the list empty and gives
        // -1.
        if(response.length > 0) {
            list = DataCheck.printingHistoryData(response, callback, false);
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        }else{
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }

        hashMap.put("rfidHistoryMetres", list);
        return hashMap;
    }

    @Override
    public QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream) {
        return new QualitySupport();
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Without support this returns 0 rather than -3, unlike the other supportLevel gates.
        if(supportLevel == 0) {
            return 0;
        }
        byte[] sendData = PrinterConstants.areaCodeCommand;
        int responseLength =  9;
        byte[] response = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, sendData, responseLength, callback, false);
        // The extracted part, null included, is passed straight to checkAreaCode, whose result is
        // returned.
        response = DataCheck.parseContainHeadData(response, sendData);
        return DataCheck.checkAreaCode(response);
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same marker and not-found sequence as the version getters; the MAC text is decoded from
        // the command's part of the reply.
        byte[] response = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.bluetoothAddressCommand, 13, callback, false);
        if (DataCheck.isContainData(response, PrinterConstants.unsupportedResponse))
            return "-3";

        if (DataCheck.isContainData(response, PrinterConstants.busyResponse))
            return "-2";

        response = DataCheck.parseContainHeadData(response, PrinterConstants.bluetoothAddressCommand);
        if(response ==  null)
            return "-1";

        return DataCheck.checkPrinterMacAddress(response);
    }
}
