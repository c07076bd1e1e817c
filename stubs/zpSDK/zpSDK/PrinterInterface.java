// Stand-in for the printer interface zpSDK.zpSDK.PrinterInterface of an outside printer SDK: only
// the members the SDK calls; zpBluetoothPrinter implements it.
package zpSDK.zpSDK;

public interface PrinterInterface {

    /** Print darkness, 1 (light) to 5 (dark). */
    boolean settingblackness(int darkness);
}
