/*
 * Declares the queries that read a printer's state. Every call is handed both directions of one
 * connection, an OutputStream and an InputStream, so one call can send a request and read the
 * answer. Each returns the decoded value as an int, String, bean, map or list of maps. Some calls
 * also take a Callback. The boolean members take no streams at all, so their answer comes from the
 * implementing object and not from bytes exchanged in that call.
 */
package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.KeyFunctionBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterTimeBean;
import com.melbebex.www.jcprintersdk.bean.QualitySupport;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Reads printer facts and settings over the connection's streams.
 */
public interface PrinterInfoGetter {

    /**
     * Returns a String and, unlike most queries here, takes no Callback, so only the return value
     * carries the outcome.
     */
    String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream);

    int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getBluetoothVoice(OutputStream outputStream, InputStream inputStream);

    int getDeviceVoice(OutputStream outputStream, InputStream inputStream);

    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);

    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);

    KeyFunctionBean getKeyFunction(OutputStream outputStream, InputStream inputStream);

    /**
     * Takes no Callback, like the voice, key-function, time, log and quality queries, so the int
     * result is all the caller gets back.
     */
    int getTestPage(OutputStream outputStream, InputStream inputStream);

    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback);

    PrinterTimeBean getPrinterTime(OutputStream outputStream, InputStream inputStream);

    String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback);

    LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream);

    int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback);

    int getPrintQuality(OutputStream outputStream, InputStream inputStream);

    QualitySupport getPrintQualitySupport(OutputStream outputStream, InputStream inputStream);

    /**
     * Capability checks like this one take neither streams nor a Callback, so they cannot exchange
     * bytes with the printer on these streams; the operation they describe is the one named after
     * the same feature.
     */
    boolean isSupportSetMaterial();

    /** RFID parameters of the loaded paper; version is the printer version the reply format depends on. */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version);

    boolean isPrinterSupportrWriteRfid();

    /**
     * Same arguments as getPrinterRfidParameter, but a list of maps comes back instead of a single
     * map.
     */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version);

    /**
     * Answers with a map keyed by String, like the other RFID and history queries, so callers look
     * values up by name instead of reading bean fields.
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);

    boolean isSupportGetPrinterSuccessRfid();

    /**
     * isSupportGetPrinterHistory is the capability check that goes with this query.
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

    boolean isSupportGetPrinterHistory();
}
