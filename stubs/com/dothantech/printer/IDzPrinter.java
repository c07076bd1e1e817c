// Stand-in for the device interface com.dothantech.printer.IDzPrinter of an outside printer SDK:
// only the members the SDK calls. LPAPI implements it over a Bluetooth SPP link.
package com.dothantech.printer;

public interface IDzPrinter {

    enum AddressType {SPP}

    enum PrinterState {Disconnected, Connecting, Connected, Printing}

    /** The address type is SPP only, so it is not kept. */
    class PrinterAddress {
        public final String macAddress;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
        }
    }

    /** What the SDK knows of the open printer; versions stay null when the device gave none. */
    class PrinterInfo {
        public int deviceWidth; // print width in millimetres
        public String softwareVersion;
        public String deviceVersion;
    }

    boolean openPrinterByAddress(PrinterAddress address);

    boolean isPrinterOpened();

    void closePrinter();

    PrinterState getPrinterState();

    PrinterInfo getPrinterInfo();
}
