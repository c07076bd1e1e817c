package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import standin.StandInPrinter;

/** Connecting (WiFi, Bluetooth), the link's state and heartbeat, disconnecting, WiFi search and WiFi setup. */
@RunWith(RobolectricTestRunner.class)
public class PrinterFacadeConnectTest extends StandInFixture {

    /**
     * This address is the Bluetooth remote device's address and also appears in the expected
     * connect event.
     */
    static final String MAC = "00:11:22:33:44:55";

    /** Connects over Bluetooth; lives to the test's end, as the shadow socket's pipe refuses writes once its last reader thread ended. */
    final ExecutorService caller = Executors.newSingleThreadExecutor();

    /**
     * The executor is shut down only after each test, so the thread that opened the Bluetooth
     * socket stays alive as a reader until then.
     */
    @After
    public void stopCaller() {
        caller.shutdown();
    }

    void waitFor(String event) throws InterruptedException {
        // The loop polls every 20 ms for at most 4 s, so events that arrive late from the
        // heartbeat still count, and a missing event fails with the whole list in the message.
        for (long end = System.currentTimeMillis() + 4000; !events.contains(event) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    /** queryInfo(MAC) with the stand-in behind Robolectric's Bluetooth socket; the device is named name. */
    int connectBluetooth(String name) throws Exception {
        newFacade();
        // The permission and an enabled adapter must be in place before queryInfo runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(remote).setName(name);
        // Clearing the static socket makes the wait loop below stop for the socket this connect
        // creates, not one left over from an earlier test.
        BluetoothConnection.socket = null;
        Future<Integer> result = caller.submit(new Callable<Integer>() {
            public Integer call() {
                return facade.queryInfo(MAC);
            }
        });
        // The loop waits up to 3 s, in 1 ms steps, for queryInfo to open its socket.
        for (long end = System.currentTimeMillis() + 3000; BluetoothConnection.socket == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        ShadowBluetoothSocket socket = shadowOf(BluetoothConnection.socket);
        device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void wifiConnectProbesModelPicksDriverAndStartsHeartbeat() throws Exception {
        assertEquals(0, connectWifi(2049, 3));
        // The trailing 1 marks a WiFi link; the Bluetooth test below expects 0.
        assertEquals("connect:127.0.0.1:1", events.get(0));
        assertEquals(2049, JCPrinter.printerModel);
        assertTrue(printer.printerDriver instanceof B32PrinterConfig);
        assertTrue(printer.printerDriver.getPrintTask() instanceof PixelMarginProfileA);
        // The heartbeat's first paper report shows it is running; the cover, battery and paper
        // events follow the connect event in that order.
        waitFor("paper:0");
        assertEquals(Arrays.asList("cover:0", "battery:4", "paper:0"), events.subList(1, 4));
        assertEquals(0, printer.getConnectStatus());
    }

    @Test
    public void wifiConnectFailsWithoutApplicationAddressWifiOrListener() throws Exception {
        device = new StandInPrinter(2049, 3);
        int listening = device.startTcp(0);
        // Without an instance that was given an application, applySetting fails even though the
        // printer is reachable.
        PrinterFacade.instance = null;
        assertEquals(-1, PrinterFacade.getInstance(callback).applySetting("127.0.0.1", listening));
        newFacade();
        assertFalse(facade.initialize(null));
        // Closing the server socket frees the port, so nothing listens on it.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // An empty address is refused before any connection object is created.
        assertEquals(-1, facade.applySetting("", port));
        assertNull(printer.connection);
        assertEquals(-1, facade.applySetting("127.0.0.1", port));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(-1, facade.applySetting("127.0.0.1", listening));
        // Each of the four failed applySetting calls reports exactly one disconnect.
        assertEquals(Arrays.asList("disconnect", "disconnect", "disconnect", "disconnect"), events);
        assertEquals(-1, printer.getConnectStatus());
    }

    @Test
    public void wifiLinksToTwoPrintersKeepTheirOwnSockets() throws Exception {
        device = new StandInPrinter(2049, 3);
        StandInPrinter other = new StandInPrinter(2049, 3);
        WifiSocketConnection first = new WifiSocketConnection("127.0.0.1", device.startTcp(0));
        WifiSocketConnection second = new WifiSocketConnection("127.0.0.1", other.startTcp(0));
        try {
            assertTrue(first.connect());
            assertTrue(second.connect());
            first.close();
            // Closing one link must leave the other link's socket usable.
            assertTrue(second.isAvailable());
        } finally {
            second.close();
            other.stop();
        }
    }

    @Test
    public void failedWifiReconnectAfterResetIsNoLink() throws Exception {
        device = new StandInPrinter(2049, 3);
        WifiSocketConnection link = new WifiSocketConnection("127.0.0.1", device.startTcp(0));
        assertTrue(link.connect());
        link.reset();
        device.stop();
        assertFalse(link.connect());
        assertNull(link.getInputStream());
        assertNull(link.getOutputStream());
    }

    @Test
    public void faultyPrinterConnectsThenReportsFirmErrors() throws Exception {
        device = new StandInPrinter(2049, 3);
        device.setError(8);
        int port = device.startTcp(0);
        newFacade();
        assertEquals(0, facade.applySetting("127.0.0.1", port));
        assertEquals(Arrays.asList("connect:127.0.0.1:1", "firmErrors"), events.subList(0, 2));
    }

    @Test
    public void disconnectEndsLinkAndHeartbeat() throws Exception {
        assertEquals(0, connectWifi(2049, 3));
        waitFor("paper:0");
        facade.disconnect();
        assertEquals("disconnect", events.get(events.size() - 1));
        assertEquals(-1, printer.getConnectStatus());
        assertEquals(-1, JCPrinter.printerModel);
        int count = events.size();
        device.setHeartbeat(1, 2, 1);
        Thread.sleep(1500);
        assertEquals(count, events.size());
    }

    @Test
    public void bluetoothConnectByMacThenGiveThePrinterAWifiNetwork() throws Exception {
        device = new StandInPrinter(2049, 4);
        // The entry under 15 is what separates this printer from the one in the refusal test
        // below, which lacks it and refuses WiFi setup over Bluetooth.
        device.config.put(15, new byte[]{0x07});
        assertEquals(0, connectBluetooth("StandIn-0001"));
        assertEquals("connect:" + MAC + ":0", events.get(0));
        assertEquals("StandIn-0001", printer.getPrinterName());
        assertEquals(0, printer.getConnectStatus());
        assertEquals(0, facade.sendCommand("HomeNet", "secret"));
        assertEquals("HomeNet", new String(device.getSetting(PrinterConstants.KEY_WIFI_CONFIG), "UTF-8"));
    }

    @Test
    public void failedBluetoothReconnectAfterResetIsNoLink() throws Exception {
        newFacade();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothConnection link = new BluetoothConnection(MAC);
        assertTrue(link.connect());
        link.reset();
        // With the adapter disabled after the reset, the reconnect fails and both streams become
        // null.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(link.connect());
        assertNull(link.getInputStream());
        assertNull(link.getOutputStream());
    }

    @Test
    public void wifiSetupRefusedOverWifiOrWhenThePrinterLacksIt() throws Exception {
        device = new StandInPrinter(2049, 4);
        assertEquals(0, connectBluetooth("StandIn-0001"));
        assertEquals(-3, facade.sendCommand("HomeNet", "secret"));
        printer.close();
        device.stop();
        device = new StandInPrinter(2049, 4);
        device.config.put(15, new byte[]{0x07});
        facade.applySetting("127.0.0.1", device.startTcp(0));
        assertEquals(-3, facade.sendCommand("HomeNet", "secret"));
        assertEquals("none", new String(device.getSetting(PrinterConstants.KEY_WIFI_CONFIG), "UTF-8"));
    }

    @Test
    public void printerNamedAsB21SeriesCannotUseRfidFeature() throws Exception {
        device = new StandInPrinter(2049, 3);
        assertEquals(0, connectBluetooth("B21-0001"));
        // The printer reports RFID support, but canUseFeature still returns false for a device
        // named B21-0001.
        assertTrue(printer.isRfidSupported());
        assertFalse(facade.canUseFeature());
    }

    @Test
    public void bluetoothSwitchedOffClosesTheBluetoothLink() throws Exception {
        device = new StandInPrinter(2049, 3);
        assertEquals(0, connectBluetooth("StandIn-0001"));
        waitFor("paper:0");
        // The broadcast is delivered only when the main looper is idled; the link is unavailable
        // and the status is -1 right away, while the disconnect event may come later, hence
        // waitFor.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleMain();
        assertFalse(printer.connection.isAvailable());
        assertEquals(-1, printer.getConnectStatus());
        waitFor("disconnect");
    }

    @Test
    public void searchFindsTheStandInOnLoopback() throws Exception {
        device = new StandInPrinter(2049, 3);
        device.name = "StandIn-Search";
        device.startSearchResponder(3289);
        // The static search address is saved here and restored in finally, so later tests see the
        // original value.
        String address = UdpUtil.searchAddress;
        UdpUtil.searchAddress = "127.0.0.1";
        final List<String> found = new CopyOnWriteArrayList<>();
        try {
            newFacade().searchPrinters(new ScanCallback() {
                public void onPrinterFound(String name, String ip) {
                    found.add(name + "@" + ip);
                }

                public void onScanFinish() {
                }
            });
            for (long end = System.currentTimeMillis() + 3000; found.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        } finally {
            UdpUtil.searchAddress = address;
        }
        assertEquals(Arrays.asList("StandIn-Search@127.0.0.1"), found);
    }
}
