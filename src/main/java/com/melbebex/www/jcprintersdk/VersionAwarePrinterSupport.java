/*
 * Chooses which print task to use from the printer's software version and model, and always builds
 * PrinterInfoQuery and FirmwareUpgradePrinterInfoSetter for the protocol version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class VersionAwarePrinterSupport extends AbstractPrinter {

    //软件版本
    public String softwareVersion = "0.0";


    public VersionAwarePrinterSupport(int protocolVersion) {
        this.printerType = protocolVersion;
    }

    /**
     * A version that cannot be parsed counts as 0. For example, "33.05" on model 775 gives
     * B21PrintTask, "33.10" gives Printer384Model, and the default "0.0" keeps model 775 on
     * B21PrintTask until setSoftwareVersion is called.
     */
    @Override
    public PrintTask getPrintTask() {
        double version;
        try {
            version = Double.parseDouble(softwareVersion);
        } catch (Exception e) {
            version = 0;
        }
        //旧版本软件的775型号使用专用打印任务
        if (version <= 33.05 && JCPrinter.printerModel == 775) {
            return B21PrintTask.getInstance();
        } else {
            return Printer384Model.getInstance();
        }

    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoQuery(printerType);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new FirmwareUpgradePrinterInfoSetter(printerType);
    }


    /**
     * Affects only later getPrintTask calls; a task already returned is not replaced.
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
