/*
 * Extends NewB16PrintTask with a version-gated check and a page reset. checkPrinterStatus passes
 * jobKey as the version string to allowPrintClear. That method sends DataSend's allow-print-clear
 * instruction only for versions 3.0 and up, and a result of -1 or -3 becomes a PrinterException.
 * endJob sets pageIndex back to 1 before the parent's end sequence.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lazily created single instance, reached through getInstance.
 */
public class ClearCommandJob extends NewB16PrintTask {
    public static volatile ClearCommandJob instance;

    public ClearCommandJob() {
        new ArrayList<>();
    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see the instance
     * built inside it.
     */
    public static ClearCommandJob getInstance() {
        if (instance == null) {
            synchronized (ClearCommandJob.class) {
                if (instance == null) {
                    instance = new ClearCommandJob();
                }
            }
        }
        return instance;
    }

    @Override
    public int allowPrintClear(String ver, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int ret = 0;
        // Double.parseDouble throws for a non-numeric or null ver; "2.9" returns 0 without sending
        // anything.
        double version = Double.parseDouble(ver);
        // 新的数据校验
        if (version >= 3.0) {
            ret = DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
        }
        return ret;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        pageIndex = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void checkPrinterStatus() {
        int ret = this.allowPrintClear(this.jobKey, this.outputStream, this.inputStream, this.callback);
        // Only -1 and -3 abort; 0, which is also returned below version 3.0, and any other code
        // let the caller go on.
        if (ret == -3 || ret == -1) {
            throw new JCPrinter.PrinterException(ret);
        }
    }
}
