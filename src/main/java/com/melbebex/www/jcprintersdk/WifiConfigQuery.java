/*
 * Reads the printer's Wi-Fi configuration reply and returns the string stored after
 * WIFI_CONFIG_TAG. A length byte three bytes past the tag gives how many bytes follow, and "-1"
 * comes back when the tag, length or data is missing.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class WifiConfigQuery extends DefaultInfoGetter {
    @Override
    public String getWifiConfig(OutputStream os, InputStream is, Callback mIndexCallback) {
        byte[] queryWiFi = DataSend.getConfigurationWifi(os, is);

        //内容标签在包中起始位置
        int tagIndex = DataResloveUtil.getByteIndexOf(queryWiFi, PrinterConstants.WIFI_CONFIG_TAG);
        if (tagIndex == -1) return "-1";
        if (tagIndex + 3 >= queryWiFi.length) return "-1";

        //解析长度内容值
        byte idLength = queryWiFi[tagIndex + 3];
        // Lengths 0 and 1, and byte values above 127 (negative in Java), also give "-1"; the text
        // is decoded with the platform default charset.
        if (idLength > 1 && tagIndex + 4 + idLength <= queryWiFi.length) {
            return new String(queryWiFi, tagIndex + 4, idLength);
        }
        return "-1";
    }
}
