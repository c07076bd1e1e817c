/*
 * Shared setup for the tests that run a StandInPrinter on loopback TCP. newFacade resets the
 * PrinterFacade singleton and the static model code, then builds and initializes a facade on the
 * Robolectric Application with WiFi switched on. connectWifi adds a device on a free port and
 * connects to it, every Callback call is recorded in events, and closeAll closes the printer and
 * device after each test.
 */
package com.melbebex.www.jcprintersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInPrinter;

/** Shared test setup: a stand-in printer on a loopback port and a fresh SDK that records its Callback. */
public abstract class StandInFixture {

    /** Every Callback call, as "name:args". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Appends one entry per call, so a test can compare the full sequence, for example a refused
     * connect giving only [disconnect].
     */
    public final Callback callback = new Callback() {
        public void onConnectSuccess(String address, int connectMode) { events.add("connect:" + address + ":" + connectMode); }
        public void onDisConnect() { events.add("disconnect"); }
        public void onFirmErrors() { events.add("firmErrors"); }
        public void onElectricityChange(int powerLevel) { events.add("battery:" + powerLevel); }
        public void onCoverStatus(int coverStatus) { events.add("cover:" + coverStatus); }
        public void onPaperStatus(int paperStatus) { events.add("paper:" + paperStatus); }
    };
    public StandInPrinter device;
    public PrinterFacade facade;
    public JCPrinter printer;
    public Application app;

    /** A fresh facade (the singleton is reset) initialized with the test Application, WiFi on. */
    public PrinterFacade newFacade() {
        // Both are static, so clearing them keeps a connection or model code from an earlier test
        // from leaking into this one.
        PrinterFacade.instance = null;
        JCPrinter.printerModel = -1;
        app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // getInstance with the recording callback comes before initialize, and the printer is
        // taken from the facade only after both.
        facade = PrinterFacade.getInstance(callback);
        facade.initialize(app);
        printer = PrinterFacade.getPrinter(facade);
        return facade;
    }

    /** Starts a stand-in with this model code and protocol version and connects to it over WiFi. */
    public int connectWifi(int modelCode, int protocolVersion) throws Exception {
        device = new StandInPrinter(modelCode, protocolVersion);
        // Port 0 asks for any free port; the bound port is returned and used for the connect.
        int port = device.startTcp(0);
        newFacade();
        return facade.applySetting("127.0.0.1", port);
    }

    /** Runs what the SDK posted to the main looper. */
    public static void idleMain() {
        // Tasks posted to the main looper run here on the test thread, so polling loops call this
        // between sleeps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeAll() {
        // Either field can be null in a test that never connected or never started a device.
        if (printer != null) {
            printer.close();
        }
        if (device != null) {
            device.stop();
        }
    }
}
