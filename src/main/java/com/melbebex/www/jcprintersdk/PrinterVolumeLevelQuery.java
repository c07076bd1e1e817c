/*
 * Sends a volume-level query over the given streams and turns the printer's reply into an int: the
 * level on success, -3 for an all-zero reply, -1 when parsing fails.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PrinterVolumeLevelQuery extends PrinterInfoReader{
    public PrinterVolumeLevelQuery(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        int level = -1;
        byte[] result = DataSend.getVolumeLevel(outputStream,inputStream,callback,false);
        boolean isEqualsEmptyData = Arrays.equals(new byte[20],result); //判断返回指令是否为空
        if(isEqualsEmptyData){
            // -3 keeps "nothing came back" apart from a malformed reply, which yields -1.
            return -3;
        }
        byte[] parseResult = DataCheck.parseContainHeadData(result, PrinterConstants.VOLUME_LEVEL);
        if(parseResult.length != 1){ //解析指令出错
            return level;
        }
        // The byte is sign-extended, so raw values above 127 come out negative.
        level = parseResult[0];
        return level;
    }
}
