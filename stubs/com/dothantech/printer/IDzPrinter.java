// Stand-in for the device interface com.dothantech.printer.IDzPrinter of an outside printer SDK:
// only the members the SDK calls. LPAPI implements it over an Android Bluetooth SPP socket.
package com.dothantech.printer;

public interface IDzPrinter {

    enum AddressType {SPP}

    enum PrinterState {Disconnected, Connecting, Connected, Printing}

    class PrinterAddress {
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    /** What the SDK knows of the open printer; versions stay null when the device gave none. */
    class PrinterInfo {
        public String deviceName;
        public String deviceAddress;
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
