/*
 * Opens a Bluetooth RFCOMM link to a printer by MAC address and exposes the socket's streams to
 * the rest of the SDK. The constructor resolves the device, connect() builds and opens the socket,
 * and the stream getters return null until connect() succeeds. The device and socket are static,
 * so every instance shares them, while the streams belong to each instance. reset() closes
 * everything but keeps the references, and close() closes everything and also clears them.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** @hide */
public class BluetoothConnection extends PrinterConnection {
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Static, so creating a second connection replaces the device that connect() on any instance
     * will use, and close() on one instance clears the socket that all of them see.
     */
    public static BluetoothDevice device;
    public static BluetoothSocket socket;

    public BluetoothConnection(String address) {
        super();
        SdkLogger.log("BluetoothDeviceAttribut","createSocket","开始连接mac："+"   传入的mac："+address);
        // getRemoteDevice only builds a device object for the address; no radio traffic happens
        // until connect().
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Override
    public boolean checkConnection(Context context) {
        // This only reports whether the adapter is enabled. The socket is actually opened in
        // connect().
        return  BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public boolean connect() {
        // The start time feeds both elapsed-time log lines, the one for a successful connect and
        // the total.
        long start = System.currentTimeMillis();
        try {
            SdkLogger.log("BluetoothDeviceAttribut","createSocket","开始连接mac："+device.getName()+"   mac："+device.getAddress()+"   线程Id："+Thread.currentThread().getId());
            SdkLogger.log("BluetoothDeviceAttribut","createSocket","开始连接时间戳："+start);
            // An insecure RFCOMM socket does not require an authenticated, bonded link key, and
            // the service is found by the UUID from getSppUuid.
            socket = device.createInsecureRfcommSocketToServiceRecord(getSppUuid());
            // Every attempt takes a fixed 200 ms before connecting; an InterruptedException here
            // is handled by the catch below like a connect failure.
            Thread.sleep(200);
            // connect() blocks until the link is up or it throws IOException, which leads to the
            // failure branch.
            socket.connect();
            if (socket.isConnected()) {
                SdkLogger.log("BluetoothDeviceAttribut","createSocket","连接成功耗时"+ (System.currentTimeMillis() - start));
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } else {
                return false;
            }
        } catch (Exception e) {
            // On failure the socket is closed and cleared, and the streams of an earlier socket are
            // dropped, so the result reports no connection.
            outputStream = null;
            inputStream = null;
            try {
                SdkLogger.log("BluetoothDeviceAttribut","createSocket","连接失败"+e.getMessage());
                // If creating the socket threw, the static field still holds whatever it held
                // before, possibly null, in which case the inner catch absorbs the exception.
                socket.close();
                socket = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Success is judged by the streams, not by the socket; for example, a connect that throws
        // leaves both null, so the result is false.
        boolean isSuccess = outputStream != null && inputStream != null;
        long elapsed = System.currentTimeMillis() - start;
        SdkLogger.log("BluetoothDeviceAttribut","createSocket","连接成功总耗时："+elapsed+"   结果isSuccess："+isSuccess);
        return  isSuccess;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public boolean isAvailable() {
        // After reset() the socket reports not connected, so this returns false even though the
        // stream references remain.
        return socket != null && socket.isConnected() && outputStream != null && inputStream != null;
    }

    @Override
    public void reset() { try {
        SdkLogger.log("BluetoothDeviceAttribut","onlyCloseSocket","断开连接");
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    @Override
    public void close() {
        SdkLogger.log("BluetoothDeviceAttribut","closeSocket","断开连接");
        // The finally block clears all three fields even when a close throws, so the getters
        // return null and isAvailable is false afterwards.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }
    
    /**
     * A new UUID object is parsed from the fixed string on each call.
     */
    public static UUID getSppUuid() {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }
}
