/*
 * Singleton label print task that writes each line packet to the task's output stream and then
 * sleeps for a delay read out of that same packet before the next write. The print-permission
 * check goes straight to DataSend.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class B16PrintTask extends LabelPrintTask{

    public static B16PrintTask instance;

    public static B16PrintTask getInstance() {
        if (instance == null) {
            synchronized (B16PrintTask.class) {
                if (instance == null) {
                    instance = new B16PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * 1、验证是否允许打印标签
     * @param jobKey
     * @param output
     * @param input
     * @param callback
     */
    @Override
    public int allowPrintClearIfNeeded(String jobKey, OutputStream output, InputStream input, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(output, input, callback);
    }

    @Override
    public void sendDataPacket(PrintData.LineData data) {
        try {
            DataSend.writeData(this.outputStream, data.data);
            SystemClock.sleep(this.getDelay(data));
        } catch (IOException ex) {
            LogFileUtils.w("B16PrintTask", "exception in LineData " + ex.getMessage());
            throw new JCPrinter.PrinterException(0x1600);
        }
    }


    public final long getDelay(PrintData.LineData data) {
        long delay;
        // The delay byte is at index 6 when byte 2 is -124 and at index 9 otherwise, so the packet
        // needs at least 10 bytes in the second case.
        if (data.data[2] == -124) {
            delay = ByteUtil.byte2int(data.data[6]);
        } else {
            delay = ByteUtil.byte2int(data.data[9]);
        }

        // A value of 1 stays 1; any other is halved and raised by one, as milliseconds for
        // SystemClock.sleep. Example: 10 gives 10 / 2 + 1 = 6, and 0 gives 1.
        if (delay != 1L) {
            delay = delay / 2L + 1L;
        }

        return delay;
    }
}
