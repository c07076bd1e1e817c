/*
 * TCP connection to a printer at a fixed host and port. connect opens a socket and keeps its
 * streams, which the getters hand to the print code. isAvailable and checkConnection report
 * whether those streams are still usable, and reset or close shut them down. reset closes but
 * keeps the references, while close also nulls them.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WifiSocketConnection extends PrinterConnection {

    public static final String TAG = "f";

    public String host;
    public int port;

    /**
     * Connect timeout in milliseconds, used by connect().
     */
    public int timeout;

    public Socket socket;
    public OutputStream outputStream;
    public InputStream inputStream;

    public WifiSocketConnection(String host, int port){
        this.host= host;
        this.port = port;
        // 默认8秒超时
        this.timeout = 8000;
    }

    /**
     * Whether the link to the printer is usable
     *
     * @param context context
     * @return boolean result is wifi enabled and the connection available
     */
    @Override
    public boolean checkConnection(Context context) {

        // Uses the application context; with no WifiManager or with Wi-Fi off the result is false
        // without looking at the socket.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 如果是wifi连接
        if (wifiManager != null && wifiManager.isWifiEnabled() ){
            return isAvailable();
        }

        return false;
    }

    /**
     * 创建socket并连接打印机, 已有连接时返回false
     * @return
     */
    @Override
    public boolean connect() {
        PrintLogger.warn(TAG,"createSocket","\u521b\u5efasocket");
        // A closed socket, as after reset, fails this check, so a new socket is created.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            return false;
        }

        socket = new Socket();
        try {
            // bind(null) takes an ephemeral local port and a local address before connecting.
            socket.bind(null);
            // Disables Nagle's algorithm so small instruction packets go out without waiting to be
            // combined.
            socket.setTcpNoDelay(true);
            // Blocks for at most timeout ms and throws on refusal or timeout.
            socket.connect(new InetSocketAddress(host, port), timeout);
            if (socket.isConnected()) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } else {
                return false;
            }
        } catch (IOException e) {
            // A failed connect drops the streams of an earlier socket, so it reports no connection.
            e.printStackTrace();
            outputStream = null;
            inputStream = null;
        }
        // True only when both streams are set, so false after a failed connect.
        return !(outputStream == null || inputStream == null);
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public boolean isAvailable() {
        try {
            // 用getKeepAlive()检测socket是否仍可用
            if(socket != null && socket.isConnected() && outputStream != null && inputStream != null ){
                // isConnected stays true after a socket is closed, so getKeepAlive is what fails
                // here, throwing SocketException on a closed socket.
                socket.getKeepAlive();
                return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 重置数据流及socket -- 发送停止打印时
     */
    @Override
    public void reset() {
        // Streams and socket are closed but their fields kept, so isAvailable then fails and
        // connect creates a new socket. An exception in one close skips the ones after it.
        try {
            PrintLog.log(TAG,"onlyCloseSocket","\u65ad\u5f00\u8fde\u63a5");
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

    public Socket getSocket() {
        return socket;
    }

    /**
     * 关闭连接及数据流
     */
    @Override
    public void close() {
        PrintLogger.warn(TAG,"closeSocket","\u9500\u6bc1socket");
        try {
            if (outputStream != null) {
                // Fields are nulled so the next connect() call creates a new socket. An
                // IOException skips the closes after it.
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
