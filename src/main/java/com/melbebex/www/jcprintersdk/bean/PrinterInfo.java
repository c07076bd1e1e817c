/*
 * Holds the printer query results, with accessors and two whole-object operations. setData copies
 * every field from another instance. refreshData resets by copying from a fresh instance, so the
 * defaults live only in the field initializers. The version strings can also be read as numbers
 * for comparisons.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * What the printer information query reports. isSupportGetPrinterInfo is 0 when the query was
 * answered, -2 when it failed, -3 when the printer does not support it, and -1 before any query.
 * The versions are "-1" until read.
 */
public class PrinterInfo {
    public int isSupportGetPrinterInfo = -1;
    public String printerSoftwareVersion = "-1";
    public String printerHardwareVersion = "-1";
    public boolean supportRfid;
    /**
     * There is a getter but no setter for this field; only setData changes it.
     */
    public boolean printerSupportrWriteRfid;

    /** Puts every field back to its initial value. */
    public void refreshData() {
        // Resets by copying defaults, so a new field must also be copied in setData to be reset
        // here.
        setData(new PrinterInfo());
    }

    /** Copies every field of info. */
    public void setData(PrinterInfo info) {
        // Copies field by field, so info must not be null.
        isSupportGetPrinterInfo = info.isSupportGetPrinterInfo;
        printerSoftwareVersion = info.printerSoftwareVersion;
        printerHardwareVersion = info.printerHardwareVersion;
        supportRfid = info.supportRfid;
        printerSupportrWriteRfid = info.printerSupportrWriteRfid;
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    /** The software version as a decimal number ("1.19" gives 1.19); -1 when it does not parse. */
    public double getPrinterSoftwareVersionNumber() {
        return versionNumber(printerSoftwareVersion);
    }

    /** The hardware version as a decimal number; -1 when it does not parse. */
    public double getPrinterHardwareVersionNumber() {
        return versionNumber(printerHardwareVersion);
    }

    private static double versionNumber(String version) {
        try {
            // The initial "-1" parses to -1.0, the same as the failure value. A version such as
            // "1.2.3" fails and gives -1. So does null, because the NullPointerException is caught
            // as well.
            return Double.parseDouble(version);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isSupportRfid() {
        return supportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        this.supportRfid = supportRfid;
    }

    public boolean isPrinterSupportrWriteRfid() {
        return printerSupportrWriteRfid;
    }
}
