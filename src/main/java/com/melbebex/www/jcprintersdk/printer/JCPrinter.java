/*
 * Connects an app to a label printer over Bluetooth or a Wi-Fi socket, picks a driver for it and
 * runs print jobs through that driver. connectByAddress and connectWifi choose a route from the
 * device name, and checkPrinterConnect queries the protocol and model, builds the matching
 * BasePrinterConfig and starts a heartbeat. The static printerModel then selects one of four paths
 * everywhere: 99, 52993 and 53249 go through their own driver classes, and every other value uses
 * the shared connection streams and DataSend exchanges. A job must begin with startPrintJob, which
 * sets printState to 1 and starts one of PrintQueue's two feeding loops; pages then arrive through
 * commitBitmapData or commitTextData, and the job ends through endPrint or cancelPrint.
 * printState, printerDriver, connection and the static printerInfo cache are shared by the
 * caller's thread, the queue's executors and callbacks posted to the main thread.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.DefaultPrinterConfig;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.NewBeiyangPrinterDriver;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PaperInfo;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.ZpPrinterDriver;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.SimplePrintTask;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory4;
import com.melbebex.www.jcprintersdk.ZpPrintTask;
import com.melbebex.www.jcprintersdk.WifiSocketConnection;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory;
import com.melbebex.www.jcprintersdk.B16PrinterConfig;
import com.melbebex.www.jcprintersdk.VersionAwarePrinterSupport;
import com.melbebex.www.jcprintersdk.LpapiPrintTask;
import com.melbebex.www.jcprintersdk.P1PrinterConfig;
import com.melbebex.www.jcprintersdk.PrinterFactorySupport;
import com.melbebex.www.jcprintersdk.HeartbeatManager;
import com.melbebex.www.jcprintersdk.B32PrinterConfig;
import com.melbebex.www.jcprintersdk.HeartBeatTask;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.BasePrinterConfig;
import com.melbebex.www.jcprintersdk.D101PrinterConfig;
import com.melbebex.www.jcprintersdk.ModelTwoAdapter;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterConfig;
import com.melbebex.www.jcprintersdk.P1NewPrinterConfig;
import com.melbebex.www.jcprintersdk.BasePrintTask;
import com.melbebex.www.jcprintersdk.B3SPrinterConfig;
import com.melbebex.www.jcprintersdk.ProgressTracker;
import com.melbebex.www.jcprintersdk.DetongPrinterDriver;
import com.melbebex.www.jcprintersdk.PrinterProductFactory;
import com.melbebex.www.jcprintersdk.PrinterTask;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory2;
import com.melbebex.www.jcprintersdk.ImagePrintTask;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory3;
import com.melbebex.www.jcprintersdk.ProtocolV4PrinterTask;
import com.melbebex.www.jcprintersdk.PrinterFactory2;
import com.melbebex.www.jcprintersdk.PrinterConfig;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印类
 */

public class JCPrinter {

    // Printer model
    public static volatile int printerModel = -1;

    // 连接方式 0 蓝牙 1 WIFI
    public static int connectMode;

    // Printer driver config, chosen by protocol version and model
    public volatile BasePrinterConfig printerDriver;
    // Printer connection
    public volatile PrinterConnection connection;
    // Printer color depth
    public volatile int[] colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
    // Printer config file
    public ConfigBean configBean;
    // Printer mac address
    public String address = "";
    /**
     * Set only through setApplication. While it is null, connectWifi refuses to connect,
     * connectByAddress registers no Bluetooth receiver, the drivers built in connectByAddress
     * receive null, and isConnected2Internal cannot call connection.checkConnection and falls back
     * to the heartbeat or adapter state.
     */
    public Application application; // 获取ApplicationContext
    // Printer name
    public volatile String printerName = "";
    // Printer state
    public volatile int printState = 0;
    // Printer heartBeatTask
    public static HeartBeatTask heartBeatTask;
    // Printer paperType
    public int paperType;
    // Printer powerLevel
    public static int powerLevel = 4;

    /**
     * Static cache of version and capability data shared by every instance. resetState and a
     * successful checkPrinterConnect clear it with refreshData; getSoftwareVersion,
     * getHardwareVersion and isRfidSupported fill it lazily and read it back on later calls.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();

    /**
     * Listener for the current job, replaced by each startPrintJob. PrintQueue's jobCallback
     * forwards to it without null checks, so it must be set before the driver reports any job
     * event.
     */
    public PrintCallback printCallback;
    // The copy index of the latest progress report of this job: every family reports through jobCallback.
    private volatile int printedCount;
    /**
     * Connection-level listener: receives onConnectSuccess, onDisConnect and onFirmErrors, and is
     * handed to the drivers and DataSend exchanges. It is called without null checks throughout.
     */
    public Callback callback;
    /**
     * Tied to the main looper, so the onError reports posted by reportError and jobCallback reach
     * the caller on the main thread rather than on the worker that hit the error.
     */
    public final Handler callbackHandler;
    /**
     * Created once per instance; each job reuses the same queue, deque and counter, and the wait
     * methods reset them at job start.
     */
    public final PrintQueue printQueue; // 打印任务队列
    /**
     * Used only to delay the lifecycle-callback removal in removeThirdPartyLifecycleCallbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Time of the last Bluetooth connect whose handshake returned 0. connectByAddress reuses a
     * live connection only within 3000 ms of it; while it is still 0 the shortcut never applies.
     */
    public long connectTime = 0;

    /**
     * Worker that feeds pages for the current job. waitDataCommit and waitDataCommitNew replace it
     * at job start, and it is set to null when the job ends, is cancelled, or its loop throws.
     */
    public ExecutorService printExecutor = null;
    /**
     * Second worker, used only for waitDataCommitNew's needAppData loop; endPrint shuts it down
     * and clears it.
     */
    public ExecutorService appDataExecutor = null;

    /**
     * @param callback 打印回调
     */
    public JCPrinter(Callback callback) {
        // The queue and handler are built here so they exist before any connect. The callback is
        // stored as given and never checked for null later.
        this.callback = callback;
        callbackHandler = new Handler(Looper.getMainLooper());
        printQueue = new PrintQueue();
    }

    /**
     * 获取指定连接方式
     *
     * @return 连接方式
     */
    public static int getConnectMode() {
        // connectMode is static, so this returns the mode of the most recent connect on any
        // instance: 0 after connectByAddress, 1 after connectWifi.
        return connectMode;
    }

    /**
     * 蓝牙连接状态变化广播
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Only ACTION_STATE_CHANGED with STATE_OFF has an effect; ACL_DISCONNECTED and
            // DISCOVERY_STARTED are registered but fall through. On Bluetooth off the receiver
            // unregisters itself, so registerBluetoothReceiver must run again after the next
            // Bluetooth connect, and the socket is closed only when the current mode is Bluetooth.
            String action = intent.getAction();
            // Any exception raised here, for example from unregistering a receiver that is no
            // longer registered, is swallowed so the broadcast never crashes the app.
            try {
                if (!action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        ctx.unregisterReceiver(bluetoothReceiver);
                        if (connection != null && getConnectMode() == 0) {
                            connection.close();
                        }
                        PrintLog.warn("JCPrinter", "onReceive", "收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * 通过MAC地址连接
     *
     * @param address MAC地址
     * @return 0:连接成功<br>
     * -1:连接失败<br>
     */
    public synchronized int connectByAddress(String address) {
        // Classifies the device by its Bluetooth name. Names starting with T2 or BTP go straight
        // to NewBeiyangPrinterDriver as model 53249; names matching the five pattern checks open
        // through DetongPrinterDriver as model 99; names like B3_1234 open through ZpPrinterDriver
        // as model 52993; RF-BHS names are refused; everything else uses a BluetoothConnection
        // checked by checkPrinterConnect. Returns 0 on success and -1 on failure, and the generic
        // route can also pass through the -3 busy code. synchronized keeps two connects on one
        // instance from interleaving.
        PrintLog.info("JCPrinter", "openPrinterByAddress", "外部调用");
        connectMode = 0;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // An active discovery scan is stopped before any connect, since discovery slows connection
        // setup on Android.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        device.getBondState();
        final String deviceName = device.getName();
        // getName can be null for a device whose name is not yet known; with no name no pattern
        // can match, so the call fails at once with onDisConnect.
        if (TextUtils.isEmpty(deviceName)) {
            callback.onDisConnect();
            return -1;
        }
        // Every pattern ignores case and needs a dash followed by 8 to 12 digits. For example
        // B11-12345678, b50A-123456789, U12X-12345678, S1-12345678 and JC-M90-12345678 match,
        // while B11-1234567 (7 digits) and B12-12345678 do not.
        boolean isDetongName = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        isDetongName = isDetongName || Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        isDetongName = isDetongName || Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        isDetongName = isDetongName || Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        isDetongName = isDetongName || Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();

        // B3_ followed by 4 to 6 digits, e.g. B3_1234 or B3_123456; B3_1234567 has seven digits
        // and falls through to the later checks.
        boolean needClassicDev = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();

        // RF-BHS 设备不支持连接
        boolean isRfBhsDevice = Pattern.compile("^RF-BHS", Pattern.CASE_INSENSITIVE).matcher(deviceName).find();
        // This test runs first, so a T2 or BTP name skips every pattern below and lands on the
        // NewBeiyangPrinterDriver route at the end of the method.
        if (!deviceName.startsWith("T2") && !deviceName.startsWith("BTP") && !deviceName.startsWith("T2S")) {
            if (isDetongName) {
                // disconnectByModel runs while printerModel still holds the previous model, so the
                // old printer is closed through the same driver path it was opened with.
                disconnectByModel();
                boolean open = false;
                try {
                    // Any Throwable from building the driver or opening the SPP address leaves
                    // open false, so the failure branch below handles it.
                    printerDriver = new DetongPrinterDriver(callback);
                    this.address = address;
                    open = ((DetongPrinterDriver) printerDriver).getDevice()
                            .openPrinterByAddress(new IDzPrinter.PrinterAddress(this.address, IDzPrinter.AddressType.SPP));
                } catch (Throwable e) {
                }
                // Scheduled whether or not the open succeeded; the removal itself runs a second
                // later on the main thread.
                removeThirdPartyLifecycleCallbacks();
                // Set before the failure check so that disconnectByModel below takes the model 99
                // path. There closePrinterHandle's call on the now-null driver throws inside its
                // own catch, and resetState then returns printerModel to -1.
                printerModel = 99;
                if (!open) {
                    printerDriver = null;
                    disconnectByModel();
                    return -1;
                }
                // The success path sends no onConnectSuccess and starts no heartbeat here; it only
                // records address, name and model and returns 0.
                printerModel = 99;
                this.address = address;
                printerName = deviceName;
                return 0;
            }
            if (needClassicDev) {
                // When the current printer reports ready, it is closed first. Otherwise the new
                // ZpPrinterDriver is opened without disconnectByModel, and from there both
                // branches give the same results.
                if (getConnectStatus() == 0) {
                    disconnectByModel();
                    this.printerDriver = new ZpPrinterDriver(application);
                    boolean opened = ((ZpPrinterDriver) printerDriver).openPrinter(address);
                    if (opened) {
                        this.address = address;
                        printerModel = 52993;
                        printerName = deviceName;
                        callback.onConnectSuccess(this.address, connectMode);
                        return 0;
                    } else {
                        this.printerDriver = null;
                        disconnectByModel();
                        return -1;
                    }
                } else {
                    this.printerDriver = new ZpPrinterDriver(application);
                    boolean opened = ((ZpPrinterDriver) printerDriver).openPrinter(address);
                    // Setting 52993 before the open result is checked makes the failure branch's
                    // disconnectByModel use closeClassicPrinter on the new driver.
                    printerModel = 52993;
                    if (opened) {
                        this.address = address;
                        printerModel = 52993;
                        printerName = deviceName;
                        callback.onConnectSuccess(this.address, connectMode);
                        return 0;
                    } else {
                        this.printerDriver = null;
                        disconnectByModel();
                        return -1;
                    }
                }
            }
            // find with a ^-anchored pattern accepts any name that begins with RF-BHS in any case,
            // e.g. rf-bhs01. Such names are refused only after the earlier checks failed to match
            // them.
            if (isRfBhsDevice) {
                return -1;
            }
            // Elapsed time since the last successful generic connect. With connectTime still 0 the
            // difference is huge, so the first connect never reuses a connection.
            boolean isOutTime = (System.currentTimeMillis() - connectTime) >= 3000;
            // Reuse shortcut: same address, an available connection, less than 3000 ms since the
            // last success and an existing heartbeat. After a 2000 ms wait it returns 0 only if
            // the heartbeat is enabled and the manager is ready; otherwise it falls through to a
            // full reconnect. Example: a success at time t and a repeat call at t+1500 ms with the
            // same address returns 0 at about t+3500 ms.
            if (this.address != null && this.address.equals(address) && connection != null && connection.isAvailable() && !isOutTime && heartBeatTask != null) {
                try {
                    Thread.sleep(2000);
                    if (heartBeatTask.isEnabled() && HeartbeatManager.getInstance().isReady()) {
                        PrintLog.info("JCPrinter", "openPrinterByAddress", "return 0");
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
            // Colour support returns to single colour so the new handshake starts from a clean
            // table; checkPrinterConnect only sets entry 1, it never clears it.
            colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
            disconnectByModel();
            this.address = address;
            connection = new BluetoothConnection(address);
            // A provisional model: if a later call disconnects before the handshake finishes,
            // disconnectByModel takes the generic closeInternal path. checkPrinterConnect replaces
            // it with the queried model, or with -1 when the link check fails.
            printerModel = 256;
            printerName = deviceName;
            boolean connected = connection.connect();
            if (connected) {
                SystemClock.sleep(1000);
                int checkPrinterConnectResult = checkPrinterConnect(0);
                if (checkPrinterConnectResult == 0) {
                    // connectTime is updated only on a 0 result, so a busy (-3) or failed
                    // handshake never enables the reuse shortcut.
                    connectTime = System.currentTimeMillis();
                }
                if (application != null) {
                    // The receiver is registered after each successful socket connect, whatever
                    // the handshake returned, so a later Bluetooth shutdown closes this
                    // connection.
                    registerBluetoothReceiver(application);
                }
                return checkPrinterConnectResult;
            } else {
                // Only the state fields are reset here; the failed BluetoothConnection object
                // stays in connection until the next disconnect replaces or closes it.
                resetState();
                callback.onDisConnect();
                return -1;
            }
        }
        this.address = address;
        // The previous model is captured before disconnectByModel resets printerModel to -1. When
        // the last printer also used this driver, a 1 s pause separates closing the old handle
        // from opening the new one.
        int previousModel = printerModel;
        disconnectByModel();
        if (previousModel == 53249) {
            SystemClock.sleep(1000);
        }
        printerDriver = new NewBeiyangPrinterDriver(application, callback);
        this.address = address;
        boolean open = ((NewBeiyangPrinterDriver) printerDriver).openPrinter(this.address);
        if (!open) {
            // printerModel is already -1 at this point, so disconnectByModel goes through
            // closeInternal, which drops printerDriver and any socket connection instead of
            // calling closeNewPrinter.
            disconnectByModel();
            return -1;
        } else {
            printerModel = 53249;
            this.address = address;
            printerName = deviceName;
            return 0;
        }
    }

    /**
     * 通过WIFI方式连接
     *
     * @param address IP地址
     * @param port    端口
     * @return 联机异常码
     */

    public int connectWifi(String address, int port) {
        // 关闭之前连接
        disconnectByModel();
        // WIFI模式的Address 是IP地址
        connectMode = 1;
        // disconnectByModel cleared address above; the IP is stored again so checkPrinterConnect
        // reports it to onConnectSuccess.
        this.address = address;
        // The Wi-Fi state check needs the application context, so setApplication must have been
        // called before a Wi-Fi connect.
        if (TextUtils.isEmpty(address) || application == null) {
            callback.onDisConnect();
            return -1;
        }
        // The connection is stored before the Wi-Fi check, so the object stays in connection even
        // when the checks below fail.
        connection = new WifiSocketConnection(address, port);
        // 判断wifi状态
        if (!WifiSupport.isOpenWifi(application)) {
            callback.onDisConnect();
            return -1;
        }

        // check if close
        WifiSocketConnection socketConnection = (WifiSocketConnection) connection;
        // Closes a socket that is already connected before connect runs again on the same object.
        if (socketConnection.getSocket() != null && socketConnection.getSocket().isConnected()) {
            socketConnection.close();
        }
        // 连接WIFI打印机
        boolean connected = socketConnection.connect();
        if (!connected) {
            callback.onDisConnect();
            return -1;
        }
        // Unlike the Bluetooth route, no connectTime is recorded and no broadcast receiver is
        // registered; the handshake's code is returned as is.
        return checkPrinterConnect(connectMode);
    }

    /**
     * 断开打印机连接
     */
    public void close() {
        // Full disconnect requested by the caller. The heartbeat is stopped first in every case.
        // Model 52993 and the generic path end with callback.onDisConnect, while models 99 and
        // 53249 only reset state and send nothing.
        PrintLog.info("JCPrinter", "close", "外部调用");
        this.address = "";
        if (heartBeatTask != null) {
            heartBeatTask.setEnabled(false);
            heartBeatTask = null;
        }
        if (printerModel == 99) {
            if (printerDriver == null) {
                resetState();
                return;
            }

            PrintLog.info("JCPrinter", "close", "关闭德通打印机");
            try {
                // The close runs only if the device still reports an open printer; any Throwable,
                // including a driver of another type, is swallowed and state is reset anyway.
                if (((DetongPrinterDriver) printerDriver).getDevice().isPrinterOpened()) {
                    ((DetongPrinterDriver) printerDriver).getDevice().closePrinter();
                }
            } catch (Throwable e) {

            }

            resetState();
            return;
        } else if (printerModel == 52993) {
            try {
                ((ZpPrinterDriver) printerDriver).close();
            } catch (Exception e) {
            }
            resetState();
            callback.onDisConnect();
            return;
        } else if (printerModel == 53249) {
            if (printerDriver == null) {
                resetState();
                return;
            }
            PrintLog.info("JCPrinter", "close", "关闭新北洋打印机");
            // Only the driver's connectionHandle is closed on this path, and printerDriver stays
            // assigned, because resetState does not touch it.
            if (((NewBeiyangPrinterDriver) printerDriver).connectionHandle != null) {
                try {
                    ((NewBeiyangPrinterDriver) printerDriver).connectionHandle.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetState();
            return;
        }
        // 判断是否是连接状态
        if (connection == null) {
            // With no connection there is nothing to close, but state is still reset and the
            // disconnect is still reported.
            resetState();
            callback.onDisConnect();
            return;
        }
        // 关闭SOCKET连接
        if (connection.isAvailable()) {
            // The socket is closed only while isAvailable reports it open. The connection object
            // itself stays assigned here, unlike closeInternal, which also sets it to null.
            connection.close();
        }
        // 置空驱动
        if (printerDriver != null) {
            printerDriver = null;
        }

        // 重置状态
        resetState();

        callback.onDisConnect();
    }

    /**
     * 重置打印机状态
     */
    public final void resetState() {
        // Clears the identity fields and the shared printerInfo cache but leaves connection,
        // printerDriver and the heartbeat alone; callers that must drop those do so themselves, as
        // closeInternal does. Returning printerModel to -1 makes the next disconnectByModel take
        // the generic closeInternal path.
        printerName = "";
        address = "";
        // reset printerInfo
        printerInfo.refreshData();
        printerModel = -1;
        colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
        configBean = null;
    }

    /**
     * 取消打印
     *
     * @return 成功失败
     */
    public boolean cancelPrint() {
        // printState is forced to 0 in finally even when the queue's cancel returns false, so a
        // later startPrintJob passes its state check.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    public void resetPrintState() {
        // Only the flag changes; any running queue worker and its executor are left as they are.
        printState = 0;
    }

    /**
     * 获取打印机名称
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 断开连接(根据printerModel单独操作)
     */
    public final void disconnectByModel() {
        // Closes through the path that matches the current model without calling onDisConnect, so
        // the connect methods can drop the old printer silently before opening the next one. Every
        // branch ends in resetState.
        address = "";
        if (printerModel == 99) {
            closePrinterHandle(true);
        } else if (printerModel == 52993) {
            closeClassicPrinter();
        } else if (printerModel == 53249) {
            closeNewPrinter();
        } else {
            closeInternal();
        }
    }

    /**
     * 断开连接并通知
     */
    public final void disconnectAndNotify() {
        // Used by checkPrinterConnect when the printer's replies rule out a connection. It assumes
        // connection is non-null, closes the socket only while it is still available, and skips
        // both the cache refresh and the notification otherwise; connection and printerDriver stay
        // assigned.
        if (!connection.isAvailable()) {
            return;
        }
        connection.close();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    /**
     * 关闭连接(内部使用)
     */
    public final void closeInternal() {
        // 关闭heartBeatTask
        if (heartBeatTask != null) {
            heartBeatTask.setEnabled(false);
            heartBeatTask = null;
        }
        // 判断是否是连接状态
        if (connection != null) {
            // 关闭SOCKET连接
            connection.close();
            connection = null;
        }
        // 置空驱动
        if (printerDriver != null) {
            printerDriver = null;
        }

        // 重置状态
        resetState();
    }

    /**
     * 关闭打印机(德通打印机)
     */
    public final void closePrinterHandle(boolean removeCallBack) {
        // The driver is closed only if the device reports an open printer. removeCallBack detaches
        // the driver's callback first, so the driver holds no listener while closing. Any
        // Throwable, including a null or mismatched driver, is swallowed and state is reset
        // regardless.
        try {
            if (((DetongPrinterDriver) printerDriver).getDevice().isPrinterOpened()) {
                if(removeCallBack){
                    ((DetongPrinterDriver) printerDriver).setCallback(null);
                }
                ((DetongPrinterDriver) printerDriver).getDevice().closePrinter();
            }
        } catch (Throwable e) {
        }
        resetState();
    }

    /**
     * 关闭新北洋打印机
     */
    public final void closeNewPrinter() {
        // Any Throwable from a null or mismatched driver is swallowed; resetState runs regardless,
        // while printerDriver stays assigned.
        try {
            ((NewBeiyangPrinterDriver) printerDriver).closePrinter();
        } catch (Throwable e) {
        }
        resetState();
    }

    /**
     * 关闭经典蓝牙打印机
     */
    public final void closeClassicPrinter() {
        // Same pattern for the classic-Bluetooth driver: errors are swallowed and state is reset,
        // leaving printerDriver as it was.
        try {
            ((ZpPrinterDriver) printerDriver).close();
        } catch (Throwable e) {
        }
        resetState();
    }

    /**
     * 是否是连接状态(内部使用)
     *
     * @return true/false
     */
    public final boolean isConnected2Internal() {
        // Checks in order: a connection must exist, be available and have both streams; then
        // connection.checkConnection is used when an Application is set; else the heartbeat's
        // enabled flag; else only whether the Bluetooth adapter is on. Only the first two stages
        // look at the connection itself.
        if (connection == null) {
            return false;
        } else if (!connection.isAvailable() || connection.getOutputStream() == null || connection.getInputStream() == null) {
            PrintLog.info("JCPrinter", "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
        if (application != null) {
            return connection.checkConnection(application);
        } else {
            if (heartBeatTask != null) {
                return heartBeatTask.isEnabled();
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                return bluetoothAdapter.isEnabled();
            }
        }
    }

    /**
     * 结束打印
     *
     * @return 结束结果
     */
    public boolean endPrint() {
        // Same pattern as cancelPrint: printState returns to 0 in finally whatever endPrint
        // returns.
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.endPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 判断打印机状态
     */
    public int getConnectStatus() {
        // For the three driver-managed models the answer is 0 when connected and -1 otherwise.
        if(printerModel == 99){
            boolean printerOpen = isPrinterOpen();
            if(!printerOpen){
                return -1;
            }
            return 0;
        }else if (printerModel == 52993) {
            boolean statusReady = isStatusReady();
            if (!statusReady) {
                return -1;
            } else {
                return 0;
            }
        }else if (printerModel == 53249) {
            // Model 53249 counts as connected while the driver exists and its connectionHandle is
            // non-null; no command is sent.
            return printerDriver != null && ((NewBeiyangPrinterDriver) printerDriver).connectionHandle != null ? 0 : -1;
        }else {
            boolean connected = isConnected2Internal();
            if (connected) {
                // Any model other than 99, 52993 or 53249 is checked through the generic socket
                // exchange, and the code that exchange returns is passed back as is.
                return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(), callback, false);
            } else {
                return -1;
            }
        }
    }

    /**
     * 获取打印机状态
     */
    public final boolean isPrinterOpen() {
        // Any state other than Disconnected or Connecting counts as open. A null driver, a null
        // state or any Throwable, such as a driver of another type, gives false.
        if (printerDriver == null) {
            return false;
        }
        try {
            IDzPrinter.PrinterState printerState = ((DetongPrinterDriver) printerDriver).getDevice().getPrinterState();
            if (printerState == null) {
                return false;
            }
            return !(printerState.equals(IDzPrinter.PrinterState.Disconnected) || printerState.equals(IDzPrinter.PrinterState.Connecting));
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 经典蓝牙打印机是否就绪
     *
     * @return true/false
     */
    public final boolean isStatusReady() {
        try {
            // Only state 3 counts as ready; any other value, or an exception from a null or
            // mismatched driver, gives false.
            return ((ZpPrinterDriver) printerDriver).getPrinterState() == 3;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 动态注册蓝牙状态广播
     *
     * @param context 实体
     */
    public final void registerBluetoothReceiver(Application context) {
        // Three actions are registered, but onReceive only acts on ACTION_STATE_CHANGED.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//搜索开始
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//远程设备断开
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态改变
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * 检查打印机连接并初始化驱动
     *
     * @param mode 连接方式 0 蓝牙 1 WIFI
     * @return 联机异常码
     */
    public final int checkPrinterConnect(int mode) {
        // Connection handshake on an already open link: verify the link, read the protocol marker,
        // query the model, read the status block for protocol 2 and above, build the driver, apply
        // packet and config parameters, then report success and start a heartbeat. Returns 0 on
        // success, -3 when the printer answers busy and -1 otherwise. A printer that reports a
        // fault still connects and gets onFirmErrors afterwards. A PrinterException from any step
        // maps to onDisConnect and -1.
        boolean isInitSuccess;
        // 异常状态码 正常 0 错误 -1 忙 -3 故障 -4
        int abnormalStatus = 0;
        int protocolVersion;
        int version = 0;
        int index = -1;
        // Stays all zeros unless protocol 2 or above replaces it with the status reply, in which
        // case index also stays -1 until the marker search below.
        byte[] status = new byte[80];
        try {
            // 1.蓝牙、WIFI连接状态判断
            isInitSuccess = isConnected2Internal();
            if (!isInitSuccess) {
                callback.onDisConnect();
                printerModel = -1;
                return -1;
            }
            // 2.获取协议版本
            byte[] protocolVersionReadData = DataSend.getConnectProtocol(connection.getOutputStream(), connection.getInputStream());
            // Markers are tested in order V1, V2, V3 and give protocolVersion 0, 1 and 2. A reply
            // matching none of them is then tested for the fault mark and the busy mark; both
            // leave protocolVersion at 0 and only change abnormalStatus.
            if (DataCheck.isContainData(protocolVersionReadData, PrinterConstants.PROTOCOL_V1_MARK)) {
                protocolVersion = 0;
            } else if (DataCheck.isContainData(protocolVersionReadData, PrinterConstants.PROTOCOL_V2_MARK)) {
                protocolVersion = 1;
            } else if (DataCheck.isContainData(protocolVersionReadData, PrinterConstants.PROTOCOL_V3_MARK)) {
                protocolVersion = 2;
            } else {
                if (DataCheck.isContainData(protocolVersionReadData, PrinterConstants.PROTOCOL_ERROR_MARK)) {
                    protocolVersion = 0;
                    // 打印机有故障
                    abnormalStatus = -4;
                } else if (DataCheck.isContainDataHead(protocolVersionReadData, PrinterConstants.PROTOCOL_BUSY_MARK, 8)) {
                    protocolVersion = 0;
                    // 打印机忙碌状态
                    abnormalStatus = -3;
                } else {
                    // 打印机错误或者通信指令无法匹配则完全拒绝连接
                    protocolVersion = 0;
                    abnormalStatus = -1;
                }
            }
            // powerLevel is static and reset to 4 on every handshake; only a version 4 config with
            // electric data, or the 1024 family fallback in createConnection, change it
            // afterwards.
            powerLevel = 4;

            if (abnormalStatus == 0 || abnormalStatus == -4) { // 正常状态、打印机故障状态
                // 检测机器型号
                printerModel = queryPrinterType(mode);
                if (printerModel == -1) {
                    disconnectAndNotify();
                    return -1;
                }

                // 新打印机协议处理
                if (protocolVersion >= 2) {
                    // The status block is found by searching for a fixed three-byte marker. The
                    // byte three past the marker must be at least 0x0D before the colour and
                    // version fields are read. Example: marker at 10 and status[13] = 0x10 → both
                    // fields are parsed; status[13] = 0x0C → version stays at the marker-derived
                    // value.
                    status = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                    index = DataResloveUtil.getByteIndexOf(status, new byte[]{0x55, 0x55, (byte) 0xB5});
                    if (index != -1 && status[index + 3] >= 0x0D) { // 数据正确
                        // 颜色支持
                        if (ByteResolveUtil.resloveSupportColor(status, index) > 0) {
                            colorSupport[1] = 1;
                        }
                        // 判断协议版本
                        version = ByteResolveUtil.resloveProtocolVersion(status, index);
                        // A resolved version of 0 or less falls back to the marker-derived value.
                        // Example: a marker giving 2 and a status block reporting 4 yield version
                        // 4, which selects ProtocolV4PrinterConfig below.
                        version = version > 0 ? version : protocolVersion;
                    } else {
                        version = protocolVersion;
                    }
                } else {
                    version = protocolVersion;
                }

                // Version 4 and above use ProtocolV4PrinterConfig whatever the model; lower
                // versions map the model through createConnection, which may also rewrite
                // printerModel.
                if (version >= 4) {
                    printerDriver = new ProtocolV4PrinterConfig(version);
                } else {
                    printerDriver = createConnection(mode, version, callback);
                }
                // A null driver means createConnection matched neither the model nor its family,
                // so the connect is refused.
                if (printerDriver == null) {
                    disconnectByModel();
                    callback.onDisConnect();
                    return -1;
                }
                // 解析打印机参数命令
                if (version >= 2) {
                    try {
                        // Model 775's config receives the firmware version before its print task
                        // is read; getSoftwareVersion sends its own query over the connection to
                        // obtain it.
                        if (printerModel == 775 && printerDriver instanceof VersionAwarePrinterSupport) {
                            String versionString = getSoftwareVersion();
                            ((VersionAwarePrinterSupport) printerDriver).setSoftwareVersion(versionString);
                        }
                        // Every config reaching this point is assumed to supply a PrinterTask. A
                        // ClassCastException or any other failure falls into the catch below,
                        // which skips the remaining parameter setup without failing the connect.
                        PrinterTask task = (PrinterTask) printerDriver.getPrintTask();
                        // 包数据指令长度
                        int lengthIndex = index + 3;
                        byte packetLength = status[lengthIndex];
                        if (index != -1) {
                            task.setPacketSizes(ByteResolveUtil.resloveSingleColorMaxCacheSize(status, index), ByteResolveUtil.reslovePacketSize(status, index));
                            if (status[lengthIndex] >= 0x0A) {
                                task.setWriteChunk(ByteResolveUtil.resloveSendPacketLength(status, index), ByteResolveUtil.reslovePacketInterval(status, index));
                            }
                            // The second colour's cache size is applied only when colour support
                            // was detected above and the task is an ImagePrintTask.
                            if (colorSupport[1] > 0) {
                                int doublePacketSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(status, index);
                                if (printerDriver.getPrintTask() instanceof ImagePrintTask) {
                                    ((ImagePrintTask) printerDriver.getPrintTask()).setBaseMode(doublePacketSize);
                                }
                            }
                        }
                        // WIFI连接时读取二级包发送参数
                        if (mode == 1 && packetLength > 0x0F) {
                            int levelIndex = index + 19;
                            index += 20;
                            int firstLength = ByteUtil.byte2int(status[index]);
                            int secondIndex = levelIndex + firstLength + 1 + ByteUtil.byte2int(status[index + firstLength + 1]);
                            int levelSize = (ByteUtil.byte2int(status[secondIndex + 2]) << 8) + ByteUtil.byte2int(status[secondIndex + 3]); // 二级包数据发送大小
                            int levelTime = ByteUtil.byte2int(status[secondIndex + 4]); // 二级包数据发送时间间隔
                            task.setWriteChunk(levelSize, levelTime);
                        }
                        // Version 4 printers also return a separate config block. A missing config
                        // marker or an unparsable block refuses the connection, unlike the packet
                        // parameters above, whose failures are only logged.
                        if (version >= 4) {
                            byte[] data = DataSend.getPrinterConfigData(getOutputStream(), getInputStream());
                            int configIndex = DataResloveUtil.getByteIndexOf(data, PrinterConstants.PRINTER_CONFIG_CMD);
                            if (configIndex == -1) {
                                disconnectByModel();
                                callback.onDisConnect();
                                return -1;
                            }
                            if (printerDriver instanceof ProtocolV4PrinterConfig) {
                                // 解析配置信息
                                this.configBean = ByteResolveUtil.reslovePrinterConfig(data, configIndex);
                                if (this.configBean == null) {
                                    disconnectByModel();
                                    callback.onDisConnect();
                                    return -1;
                                }
                                // 功耗值 电源电压（电池电量）
                                if (this.configBean.electric != null) {
                                    // The first electric entry becomes the static powerLevel that
                                    // replaced the default of 4 set earlier in this method.
                                    powerLevel = this.configBean.electric[0];
                                }
                                ((ProtocolV4PrinterConfig) printerDriver).setConfig(this.configBean);
                                // Colour entries from the config are merged into colorSupport,
                                // which startPrintJob later uses to accept or reject a colour
                                // mode.
                                ByteResolveUtil.resloveConfigColor(this.configBean, colorSupport);

                            }
                        }
                    } catch (Exception e) {
                        // A failure while reading packet or config fields is only logged; the
                        // connection continues with whatever the task and driver already hold.
                        PrintLog.info("JCPrinter", "checkPrinterConnect", "set packet param error");
                    }
                }
            } else {
                // -1 refuses the connection outright; the other remaining code, -3, closes the
                // link and reports busy so the caller can retry later.
                if (abnormalStatus == -1) {
                    disconnectAndNotify();
                    return -1;
                }
                PrintLog.info("JCPrinter", "checkPrinterConnect", "打印机忙碌-退出连接");
                disconnectAndNotify();
                return -3;
            }
        } catch (PrinterException e) {
            // Thrown by the send and parse steps above; converted into a disconnect report and -1.
            callback.onDisConnect();
            return -1;
        }
        try {
            // The cache is cleared before success is reported, so version queries after connecting
            // fetch fresh values instead of those of the previous printer.
            printerInfo.refreshData();

            // 连接成功
            callback.onConnectSuccess(address, connectMode);
            // 开启心跳包
            if (version >= 3) {
                startHeartBeatTask(connection, callback, PrinterConstants.HEARTBEAT_CMD, printerModel, mode, version);
            } else {
                startHeartBeat(mode, callback);
            }

            // A fault seen in the first reply is reported after success and after the heartbeat
            // starts, so the caller gets onConnectSuccess first.
            if (abnormalStatus == -4) {
                callback.onFirmErrors();
            }

        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }

        return 0;
    }

    /**
     * 开启 socket 心跳包
     *
     * @param mode     连接模式(WIFI/蓝牙)
     * @param callback 回调
     */
    public final void startHeartBeat(int mode, Callback callback) {
        // Models in this list get a status-command heartbeat with protocol 0. Any other model,
        // including 4864 and 4865 that createConnection can produce, gets none on this path.
        switch (printerModel) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 272:
            case 273:
            case 274:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 774:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startHeartBeatTask(connection, callback, PrinterConstants.STATUS_CMD, printerModel, mode, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 开启 socket 心跳包
     *
     * @param connection   socket连接方式
     * @param callback     回调
     * @param heartBeatCmd 心跳包
     * @param printerModel 打印机型号
     * @param mode         模式
     * @param protocol     协议
     */
    public final void startHeartBeatTask(PrinterConnection connection, Callback callback, byte[] heartBeatCmd, int printerModel, int mode, int protocol) {
        // A fresh HeartStatus is stored in the shared PrinterConstants before the task starts, and
        // the manager is marked busy(true), the same state restored after each direct command
        // exchange in this class. The new task runs on ThreadUtil's single-thread pool; the
        // previous reference is simply replaced.
        if (heartBeatTask != null) {
            heartBeatTask = null;
        }
        PrinterConstants.heartStatus = new HeartStatus();
        heartBeatTask = new HeartBeatTask(connection, callback, heartBeatCmd, printerModel, mode, protocol);
        heartBeatTask.setEnabled(true);
        HeartbeatManager.getInstance().setBusy(true);
        ThreadUtil.getSingleThreadPool().execute(heartBeatTask);
    }

    /**
     * 报告错误
     *
     * @param errorCode     异常码
     * @param printCallback 打印回调
     */
    public final void reportError(final int errorCode, final PrintCallback printCallback) {
        // printState returns to 0 so a new job can start. Only errorCode >> 8 reaches the caller,
        // e.g. 5888 → 23, 2304 → 9, 4352 → 17, 4608 → 18, and the second argument 3 matches what
        // jobCallback sends for errors that are not pauses. A null printCallback skips the report.
        PrintLog.debug("JCPrinter", "handleErrorCode", errorCode);
        printState = 0;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printCallback != null) {
                    printCallback.onError(errorCode >> 8, 3);
                }
            }
        });
    }

    /**
     * 查询打印机型号
     *
     * @param mode 模式
     * @return 打印机型号
     */
    public final int queryPrinterType(int mode) {
        // Sends the probe command and keeps the data after its header; a reply without that header
        // gives -1, otherwise DataCheck maps the payload to a model number.
        byte[] probeReply = DataSend.printerTypeGetterInstructionSend(connection.getOutputStream(), connection.getInputStream(), PrinterConstants.PROTOCOL_PROBE, 8, callback, false);
        byte[] data = DataCheck.parseContainHeadData(probeReply, PrinterConstants.PROTOCOL_PROBE);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(data);
    }

    /**
     * 根据不同协议配置不同打印机对象
     *
     * @param mode     模式
     * @param version  版本号
     * @param callback 回调
     * @return 打印机驱动对象
     */
    public final BasePrinterConfig createConnection(int mode, int version, Callback callback) {
        // Maps the queried model to a config class. Most constructors take the protocol version,
        // but 770, 772 and 774 take the connection mode instead. Unlisted models fall to the
        // default branch, which matches on the model's family and may rewrite the static
        // printerModel to a representative model; a family matching none of its branches leaves
        // the result null, which checkPrinterConnect treats as a failed connect.
        BasePrinterConfig printerDriver = null;
        switch (printerModel) {
            case 256:
            case 257:
            case 258:
                printerDriver = new D101PrinterConfig(version);
                break;
            case 260:
            case 262:
                printerDriver = new D101PrinterConfig(version);
                break;
            case 272:
            case 273:
            case 274:
                printerDriver = new ModelTwoAdapter(version);
                break;
            case 512:
            case 514:
            case 1536:
                printerDriver = new DefaultPrinterConfig(version);
                break;
            case 513:
                printerDriver = new PrinterProductFactory(version);
                break;
            case 768:
            case 769:
                printerDriver = new PrinterComponentFactory4(version);
                break;
            case 771:
            case 776:
                printerDriver = new PrinterComponentFactory4(version);
                break;
            case 770:
                printerDriver = new PrinterComponentFactory(mode);
                break;
            case 772:
                printerDriver = new PrinterComponentFactory(mode);
                break;
            case 774:
                printerDriver = new PrinterFactorySupport(mode);
                break;
            case 1025:
                printerDriver = new DefaultPrinterConfig(version);
                break;
            case 775:
                printerDriver = new VersionAwarePrinterSupport(version);
                break;
            case 1792:
                printerDriver = new B16PrinterConfig(version);
                break;
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                printerDriver = new B32PrinterConfig(version);
                break;
            case 2304:
                printerDriver = new B3SPrinterConfig(version);
                break;
            case 2560:
                printerDriver = new P1NewPrinterConfig(version);
                break;
            case 2816:
                printerDriver = new VersionAwarePrinterSupport(version);
                break;
            case 4096:
                printerDriver = new VersionAwarePrinterSupport(version);
                break;
            case 4352:
                printerDriver = new PrinterComponentFactory3(version);
                break;
            case 4608:
                printerDriver = new VersionAwarePrinterSupport(version);
                break;

            case 3584:
                printerDriver = new P1PrinterConfig(version);
                break;
            case 3840:
                printerDriver = new PrinterComponentFactory2(version);
                break;
            case 5120:
                printerDriver = new DefaultPrinterConfig(version);
                break;
            case 4864:
                printerDriver = new PrinterFactory2(version);
                break;

            case 4865:
                printerDriver = new PrinterConfig(version);
                break;

            default:
                PrintLog.debug(PrintQueue.class.getSimpleName(), "conn", "走默认配置");
                // 按型号系列匹配
                int familyCode = printerModel >> 8 << 8;
                if (familyCode == 768) {
                    if (version >= 2) {
                        printerModel = 775;
                        printerDriver = new VersionAwarePrinterSupport(version);
                    } else {
                        printerModel = 771;
                        printerDriver = new PrinterComponentFactory4(version);
                    }
                } else if (familyCode == 256) {
                    if (version >= 2) {
                        printerModel = 260;
                        printerDriver = new D101PrinterConfig(version);
                    } else {
                        printerModel = 256;
                        printerDriver = new D101PrinterConfig(version);
                    }
                } else if (familyCode == 512 || familyCode == 1536) {
                    printerModel = 512;
                    printerDriver = new DefaultPrinterConfig(version);
                } else if (familyCode == 1024) {
                    powerLevel = 0;
                    printerModel = 1025;
                    printerDriver = new DefaultPrinterConfig(version);
                } else if (familyCode == 1792) {
                    printerModel = 1792;
                    printerDriver = new B16PrinterConfig(version);
                } else if (familyCode == 2048) {
                    printerModel = 2049;
                    printerDriver = new B32PrinterConfig(version);
                } else if (familyCode == 2304) {
                    printerModel = 2304;
                    printerDriver = new B3SPrinterConfig(version);
                } else if (familyCode == 2560) {
                    printerModel = 2560;
                    printerDriver = new P1NewPrinterConfig(version);
                } else if (familyCode == 4096) {
                    printerModel = 4096;
                    printerDriver = new VersionAwarePrinterSupport(version);
                } else if (familyCode == 2816) {
                    printerModel = 2816;
                    printerDriver = new VersionAwarePrinterSupport(version);
                } else if (familyCode == 4608) {
                    printerModel = 4608;
                    printerDriver = new VersionAwarePrinterSupport(version);
                }else if (familyCode == 3584) {
                    printerModel = 3584;
                    printerDriver = new P1PrinterConfig(version);
                } else if (familyCode == 5120) {
                    printerModel = 5120;
                    printerDriver = new DefaultPrinterConfig(version);
                }else if (familyCode == 3840) {
                    printerModel = 3840;
                    printerDriver = new PrinterComponentFactory2(version);
                }else if (familyCode == 4352) {
                    printerModel = 4352;
                    printerDriver = new PrinterComponentFactory3(version);
                }else if (familyCode == 4864) {
                    printerModel = 4864;
                    // Within the 4864 family the class depends on the connection mode: Wi-Fi gets
                    // PrinterConfig, Bluetooth PrinterFactory2. An exact 4864 above always gets
                    // PrinterFactory2.
                    if(connectMode == 1){
                        printerDriver = new PrinterConfig(version);
                    }else{
                        printerDriver = new PrinterFactory2(version);
                    }

                }
                break;
        }
        return printerDriver;
    }

    /**
     * 获取输入流
     *
     * @return 输入流 socket连接方式不同获取的流不同
     */
    public final InputStream getInputStream() {
        // Null when no connection exists; the DataSend calls that take these streams then receive
        // null.
        if (connection == null) {
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * 获取输出流
     *
     * @return 输出流 socket连接方式不同获取的流不同
     */
    public final OutputStream getOutputStream() {
        if (connection == null) {
            return null;
        }
        return connection.getOutputStream();
    }

    /**
     * 入队列
     *
     * @param header      打印文本是否有页码 0代表无，1代表有，2代表末页
     * @param bitmap      打印图像
     * @param width       图像宽度
     * @param height      图像高度
     * @param blackPoint  黑点级别
     * @param zoomPointX  X轴缩放点
     * @param zoomPointY  Y轴缩放点
     * @param widthScale  宽度放大倍数 [初始值=1]
     * @param heightScale 高度放大倍数 [初始值=1]
     * @param epc         RFID数据
     */

    public void commitBitmapData(int header, Bitmap bitmap, float width, float height, int blackPoint, int zoomPointX, int zoomPointY, int widthScale, int heightScale, String epc) {
        // Pages are accepted only while a job is started (1) or paused (2); at any other time, or
        // with a null bitmap, they are dropped without a callback. The conversion and queuing run
        // on the caller's thread inside addBitmapTask.
        PrintLog.debug("JCPrinter", "commitData", "");
        if (printState != 1 && printState != 2) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        printQueue.addBitmapTask(header, bitmap, width, height, blackPoint, zoomPointX, zoomPointY, widthScale, heightScale, epc);
    }

    /**
     * 开始打印任务
     *
     * @param printerDensity 打印机浓度
     * @param paperType      纸张类型
     * @param printMode      打印机模式
     * @param validateType   是否设置浓度
     * @param colorMode      打印颜色
     * @param align          打印质量
     * @param printCallback  不能为null
     */
    public void startPrintJob(int printerDensity, int paperType, int printMode, boolean validateType, int colorMode, int align, PrintCallback printCallback) {
        // Sets up one job in a fixed order: state check, paper type, print mode, optional density,
        // colour mode, V4 margin and start mode, then the queue loop chosen by the driver's queue
        // mode. Each failing step goes through reportError, which also returns printState to 0 so
        // the caller can retry. printState becomes 1 before the first device command, which is
        // what lets the commit methods accept pages.
        if (printerDriver == null) {
            reportError(5888, printCallback);
            return;
        }
        PrintLog.info("JCPrinter", "startJob", "SDK测试-进入方法:  density:" + printerDensity + "  paperType:" + paperType + "  color:" + colorMode + "  quality:" + align);
        HeartbeatManager.getInstance().setBusy(false);
        PrintLog.info("JCPrinter", "startJob", "SDK测试-判断打印状态:" + printState);
        // Any non-zero state, such as a job still running, paused or in error, refuses the new job
        // with code 2304 (9 after the shift).
        if (printState != 0) {
            PrintLog.info("JCPrinter", "startJob", "failed to start job cause of wrong state:" + printState);
            reportError(2304, printCallback);
            return;
        }
        printState = 1;
        this.printCallback = printCallback;
        printedCount = 0;
        int labelRecognitionResponse;
        // The three driver-managed models set the paper type on their own tasks; model 53249 does
        // not record paperType on this instance.
        if (printerModel == 99) {
            this.paperType = paperType;
            labelRecognitionResponse = ((LpapiPrintTask) printerDriver.getPrintTask()).setGapType(paperType);
        } else if (printerModel == 52993) {
            this.paperType = paperType;
            labelRecognitionResponse = ((ZpPrintTask) printerDriver.getPrintTask()).mapLabelType(paperType);
        } else if (printerModel == 53249) {
            labelRecognitionResponse = ((SimplePrintTask) printerDriver.getPrintTask()).setPaperType(paperType);
        } else {
            try {
                labelRecognitionResponse = setLabelType2(paperType);
            } catch (Exception e) {
                PrintLog.info("JCPrinter", "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                reportError(5888, printCallback);
                return;
            }
            // On the generic path -1 means the driver or link was not ready. A cancel command is
            // written and the link checked again; an exception or a dead link gives 5888, and a
            // live link still fails below with 2304, so the caller must retry.
            if (labelRecognitionResponse == -1) {
                try {
                    getOutputStream().write(PrinterConstants.CANCEL_CMD);
                } catch (Exception e) {
                    reportError(5888, printCallback);
                    return;
                }
                boolean connected = isConnected2Internal();
                if (!connected) {
                    reportError(5888, printCallback);
                    return;
                }
            }
        }
        // Paper-type results map to job errors: -4 → 4352, -3 → 4096, -2 or -1 → 2304, i.e. 17, 16
        // and 9 after the shift.
        if (labelRecognitionResponse == -4) {
            reportError(4352, printCallback);
            return;
        }
        if (labelRecognitionResponse == -3) {
            reportError(4096, printCallback);
            return;
        }
        if (labelRecognitionResponse == -2 || labelRecognitionResponse == -1) {
            reportError(2304, printCallback);
            return;
        }
        int responsePrintMode = 0;
        // Models 99 and 52993 keep their print mode; model 53249 turns a false result into -1;
        // everything else uses setPrintMode2. Results then map to -3 → 7936, -2 → 2304, -1 → 4608
        // (31, 9 and 18 after the shift).
        if (printerModel == 99 || printerModel == 52993) {
            // 不支持切换打印方式
        } else if (printerModel == 53249) {
            boolean modeSet = ((NewBeiyangPrinterDriver) printerDriver).setPrintMode(printMode);
            if (!modeSet) {
                responsePrintMode = -1;
            }

        } else {
            // 切换打印方式
            responsePrintMode = setPrintMode2(printMode);
        }
        if (responsePrintMode == -3) {
            reportError(7936, printCallback);
            return;
        }
        if (responsePrintMode == -2) {
            reportError(2304, printCallback);
            return;
        }
        if (responsePrintMode == -1) {
            reportError(4608, printCallback);
            return;
        }
        // setLabelType2 and setPrintMode2 each end with setBusy(true), so busy(false) is set again
        // here before density and the job start, and stays false for the job.
        HeartbeatManager.getInstance().setBusy(false);
        int responseCode = 0;
        // 设置打印浓度
        if (validateType) {
            if (printerModel == 99) {
                ((LpapiPrintTask) printerDriver.getPrintTask()).setPrintDensity(printerDensity);
            } else if (printerModel == 52993) {
                ((ZpPrinterDriver) printerDriver).setDarkness(printerDensity);
            } else if (printerModel == 53249) {
                responseCode = ((SimplePrintTask) printerDriver.getPrintTask()).setDensity(printerDensity);
            } else {
                // setLabelType2 already refreshed the cached hardware version for the generic
                // path, so the cached value is passed directly.
                responseCode = printerDriver.getInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), printerDensity, connection.getOutputStream(), connection.getInputStream(), callback);
            }
        }
        // -4 and -3 are reported directly as codes 19 and 30 while the job carries on; only -2 and
        // -1 abort it. Models 99 and 52993 and a false validateType leave responseCode at 0.
        if (responseCode == -4) {
            printCallback.onError(19, printState);
        } else if (responseCode == -3) {
            printCallback.onError(30, printState);
        } else if (responseCode == -2 || responseCode == -1) {
            reportError(2304, printCallback);
            return;
        }
        int mode = printerDriver.getQueueMode();
        // Colour is applied only to an ImagePrintTask. An unsupported or out-of-range mode falls
        // back to 0: with colorSupport {1,0,...}, colorMode 1 prints single colour, while
        // colorMode 9 exceeds the 8-entry table and also gets 0.
        if (printerDriver.getPrintTask() instanceof ImagePrintTask) {
            if (colorMode < colorSupport.length && colorSupport[colorMode] == 1) {
                // 设置打印色彩
                ((ImagePrintTask) printerDriver.getPrintTask()).setColorMode(colorMode);
            } else {
                PrintLog.info("JCPrinter", "startJob", "不支持的颜色打印设置为单色打印color:" + colorMode);
                // 设置打印色彩
                ((ImagePrintTask) printerDriver.getPrintTask()).setColorMode(0);
            }
        }
        if (printerDriver.getPrintTask() instanceof ProtocolV4PrinterTask) {
            // 获取纸张参数
            PaperInfo paperInfo = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
            // The gap height is applied only when the paper query reports state 0; the start mode
            // is always taken from align.
            if (paperInfo.state == 0) {
                ((ProtocolV4PrinterTask) printerDriver.getPrintTask()).setMargin(paperInfo.gapHeightPixel);
            }
            ((ProtocolV4PrinterTask) printerDriver.getPrintTask()).setStartMode(align);
        }

        // Queue modes 0, 1 and any negative value use the polling loop and start the job here.
        // Mode 2 and above use the callback-driven loop, which calls startJob itself after its
        // data callback is installed.
        if (mode == 0 || mode == 1) {
            printQueue.waitDataCommit();
            printQueue.startJob();
        } else if (mode >= 2) {
            printQueue.waitDataCommitNew();
        } else {
            printQueue.waitDataCommit();
            printQueue.startJob();
        }

    }

    /**
     * 入队列
     *
     * @param templateParams     打印内容
     * @param printTemplateProps 模板配置参数
     * @param printTemplateEpcs  模板Epcs
     */
    public void commitTextData(List<String> templateParams, List<String> printTemplateProps, List<String> printTemplateEpcs) {
        // Accepted in state 1 or 2. Empty params or props lists return silently. The EPC list may
        // be empty, but otherwise all three lengths must match; each failed check reports code 6
        // with 0, and nothing is queued. Example: 3 params, 3 props and 2 EPCs → one onError(6, 0)
        // and no pages.
        PrintLog.debug("JCPrinter", "commitData", "print size " + templateParams.size());
        if (printState == 2) {
            PrintLog.debug("JCPrinter", "commitData", "点击了pause正在提交数据");
        } else if (printState != 1) {
            return;
        }
        if (templateParams.isEmpty() || printTemplateProps.isEmpty()) {
            return;
        }
        int errorCode = 0;
        if ((templateParams.size() != printTemplateProps.size())) {
            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
            // errorCode only gates the early return below; 1541 >> 8 is 6, the code already
            // reported.
            errorCode = 1541;
        }
        if ((!printTemplateEpcs.isEmpty()) && (templateParams.size() != printTemplateEpcs.size())) {
            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
            errorCode = 1541;
        }
        if (errorCode != 0) {
            return;
        }
        printQueue.commitTextData(templateParams.toArray(new String[0]), printTemplateProps.toArray(new String[0]), printTemplateEpcs.toArray(new String[0]));
    }

    /**
     * 获取每毫米点数，默认8
     */
    public float getPaperWidth() {
        // Returns the print task's dots per millimetre. Model 99 asks its LpapiPrintTask, the
        // generic models ask a BasePrintTask; models 53249 and 52993, a missing driver, a model 99
        // driver of another type or a task of another type all give 8.
        if(printerModel == 99){
           if(printerDriver instanceof DetongPrinterDriver){
               return ((LpapiPrintTask)printerDriver.getPrintTask()).getDotsPerMm();
           }
        }else if(printerModel != 53249 && printerModel != 52993 && printerDriver != null && printerDriver.getPrintTask() instanceof BasePrintTask){
            return ((BasePrintTask)printerDriver.getPrintTask()).getDpiScale();
        }
        return 8;
    }

    /**
     * 得到固件版本号
     */
    public String getSoftwareVersion() {
        // Cached lookup. Model 52993 always gets "-3" without a query. The cache is refreshed when
        // it holds "-1" or "-2", or a value without a dot while the hardware version isn't "-3".
        // Example: a cached "1.2" is returned at once; a cached "12" is fetched again unless the
        // hardware version is "-3".
        if (printerModel == 52993) {
            return "-3";
        }
        String softwareVersion = "-1";
        if (printerInfo.getPrinterSoftwareVersion().equals(("-1")) || printerInfo.getPrinterSoftwareVersion().equals(("-2")) || (!printerInfo.getPrinterSoftwareVersion().contains(".") && !printerInfo.getPrinterHardwareVersion().equals("-3"))) {
            if (printerModel == 99) {//德通
                // Model 99 reads the version from its device info only while connected; an empty
                // reply is cached as "-1".
                if (getConnectStatus() != 0) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                } else {
                    String printerSoftWareVersion = ((DetongPrinterDriver) printerDriver).getDevice().getPrinterInfo().softwareVersion;
                    if (TextUtils.isEmpty(printerSoftWareVersion)) {
                        printerSoftWareVersion = "-1";
                    }
                    printerInfo.setPrinterSoftwareVersion(printerSoftWareVersion);
                }
            } else {
                // The generic path first asks for the full info block with the heartbeat manager
                // marked not busy, then restores busy(true). Without a driver or live link the
                // cache becomes "-1".
                if (printerDriver != null && isConnected2Internal()) {
                    HeartbeatManager.getInstance().setBusy(false);
                    PrinterInfo deviceInfo = queryPrinterInfo();
                    if (deviceInfo.getIsSupportGetPrinterInfo() == -3) {
                        // 不支持获取打印机信息时使用单独的版本指令
                        softwareVersion = printerDriver.getInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        // When the hardware version already contains a dot and the first dedicated
                        // query answers "-3", it is sent once more and the second answer is stored
                        // whatever it is.
                        if (printerInfo.getPrinterHardwareVersion().contains(".") && softwareVersion.equals("-3")) {
                            softwareVersion = printerDriver.getInfoGetter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        }
                        printerInfo.setPrinterSoftwareVersion(softwareVersion);
                    } else {
                        // setData copies the whole info block, so the hardware version and RFID
                        // flags are refreshed by this call as well.
                        printerInfo.setData(deviceInfo);
                    }
                    HeartbeatManager.getInstance().setBusy(true);
                } else {
                    printerInfo.setPrinterSoftwareVersion("-1");
                }
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * 得到硬件版本号
     */
    public String getHardwareVersion() {
        // Same caching as getSoftwareVersion, but only "-1" and "-2" trigger a refresh; any other
        // cached value, with or without a dot, is returned as is. Model 52993 always gets "-3".
        if (printerModel == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterHardwareVersion().equals(("-1")) || printerInfo.getPrinterHardwareVersion().equals(("-2"))) {
            if (printerModel == 99) {//德通
                if (getConnectStatus() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1");
                } else {
                    // A missing driver returns "-1" without storing it, so the next call tries
                    // again.
                    if (printerDriver == null) return "-1";
                    String printerHardWareVersion = ((DetongPrinterDriver) printerDriver).getDevice().getPrinterInfo().deviceVersion;
                    if (TextUtils.isEmpty(printerHardWareVersion)) {
                        printerHardWareVersion = "-1";
                        printerInfo.setPrinterHardwareVersion(printerHardWareVersion);
                    } else {
                        printerInfo.setPrinterHardwareVersion(printerHardWareVersion);
                    }
                }
            } else {
                if (printerDriver != null && isConnected2Internal()) {
                    HeartbeatManager.getInstance().setBusy(false);
                    PrinterInfo deviceInfo = queryPrinterInfo();
                    if (deviceInfo.getIsSupportGetPrinterInfo() == -3) {
                        // 不支持获取打印机信息时使用单独的版本指令
                        printerInfo.setPrinterHardwareVersion(printerDriver.getInfoGetter().getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback));
                    } else {
                        printerInfo.setData(deviceInfo);
                    }
                    HeartbeatManager.getInstance().setBusy(true);
                } else {
                    printerInfo.setPrinterHardwareVersion("-1");
                }
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * 查询打印机信息
     */
    public final PrinterInfo queryPrinterInfo() {
        // No checks here: the caller must have a driver and a connection, and every caller in this
        // class checks both first.
        return printerDriver.getInfoGetter().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * Sets the print density; the result is the setter's code.
     */
    public int setDensity(int density) {
        // Returns -3 for the driver-managed models and -1 without a driver or live link.
        // getHardwareVersion may send its own query before the density command, both inside the
        // busy(false) window.
        if (isSdkManagedModel()) {
            return -3;
        }
        if (printerDriver == null || !isConnected2Internal()) {
            return -1;
        }
        HeartbeatManager.getInstance().setBusy(false);
        int result = printerDriver.getInfoSetter().setPrinterDensity(getHardwareVersion(), density, connection.getOutputStream(), connection.getInputStream(), callback);
        HeartbeatManager.getInstance().setBusy(true);
        return result;
    }

    /**
     * The printer's printing history; empty when not connected.
     */
    public HashMap getHistory() {
        // Empty map for the driver-managed models or without a driver or link. The query holds
        // DataSend.sendDataLock, the same lock used by setLabelType2 and getRfidParameters, so
        // these exchanges don't interleave.
        if (isSdkManagedModel() || printerDriver == null || !isConnected2Internal()) {
            return new HashMap<String, Object>();
        }
        HeartbeatManager.getInstance().setBusy(false);
        HashMap<String, Object> history;
        synchronized (DataSend.sendDataLock) {
            history = printerDriver.getInfoGetter().getPrintingHistory(connection.getOutputStream(), connection.getInputStream(), callback);
        }
        HeartbeatManager.getInstance().setBusy(true);
        return history;
    }

    /**
     * Copies of the current page printed so far, as the job's progress reports count them.
     */
    public int getPrintedCount() {
        // Returns the total argument of the latest onProgress report, or 0 right after
        // startPrintJob.
        return printedCount;
    }

    /**
     * 获取RFID参数
     */
    public HashMap getRfidParameters() {
        // Three outcomes: defaults built with false for the driver-managed models, defaults built
        // with true when there is no driver or link, otherwise the driver's reply. The driver is
        // read once into a local, so the checks and the query use the same object.
        HeartbeatManager.getInstance().setBusy(false);
        HashMap hashMap = new HashMap<String, Object>(7);

        if (isSdkManagedModel()) {
            hashMap.putAll(RfidDataUtil.getDefaultRfidParam(false));
        } else {
            HeartbeatManager.getInstance().setBusy(false);
            BasePrinterConfig driver = printerDriver;
            if (driver == null || !isConnected2Internal()) {
                hashMap.putAll(RfidDataUtil.getDefaultRfidParam(true));
            } else {
                // 版本号
                getHardwareVersion();
                HashMap<String, Object> rfidParameter;
                synchronized (DataSend.sendDataLock) {
                    rfidParameter = driver.getInfoGetter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                HeartbeatManager.getInstance().setBusy(true);
                return rfidParameter;
            }
        }
        HeartbeatManager.getInstance().setBusy(true);
        return hashMap;
    }

    /**
     * 判断是否支持RFID
     */
    public boolean isRfidSupported() {
        // Version 4 configs answer from the config's RFID flag string: either of its first two
        // characters being '1' means support, e.g. "10" or "01" → true and "00" → false; a null or
        // empty string gives false.
        if (printerDriver != null && printerDriver instanceof ProtocolV4PrinterConfig) {
            if (configBean != null && !TextUtils.isEmpty(configBean.rfidSupport)) {
                return configBean.rfidSupport.charAt(0) == '1' || configBean.rfidSupport.charAt(1) == '1';
            }
            return false;
        }
        if (printerModel == 512
                || printerModel == 514
                || printerModel == 513) {
            getHardwareVersion();
            // getHardwareVersion may query the printer before this comparison; e.g. version 2.5 →
            // false, 3.1 → true.
            if (printerInfo.getPrinterHardwareVersionNumber() >= 3.0) {
                return true;
            } else {
                return false;
            }
        } else if (isModelSeries3()
                || printerModel == 2816
                || printerModel == 4608
                || printerModel == 4096) {
            // Series 3 and models 2816, 4608 and 4096 never query here: they use the cached info
            // when it was fetched successfully (flag 0) and answer true otherwise.
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                // 不能确定是否支持返回为true
                return true;
            }
        } else if (printerModel == 1024
                || printerModel == 1792
                || printerModel == 3840
                || printerModel == 4352
                || printerModel == 3584
                || printerModel == 5120
                || printerModel == 1025
                || printerModel == 2049
                || printerModel == 2050
                || printerModel == 2051
                || printerModel == 2052
                || printerModel == 2304
                || printerModel == 2560
                || printerModel == 4864
                || printerModel == 4865
                || printerModel == 272
                || printerModel == 273
                || printerModel == 274) {
            // For these models the info block is fetched when the cache doesn't hold a successful
            // result; without a driver or link the answer is false.
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                if (printerDriver != null && isConnected2Internal()) {
                    printerInfo.setData(queryPrinterInfo());
                } else {
                    return false;
                }
            }
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                // 不能确定是否支持返回为true
                printerInfo.setSupportRfid(true);
                return printerInfo.isSupportRfid();
            }
        }
        return false;
    }

    /**
     * 判断RFID标签是否可写
     */
    public boolean isRfidWritable() {
        // Called for every queued page by the queue's commit methods; any exception, as well as a
        // missing driver or dead link, gives false, so no RFID bytes are attached.
        try {
            if (printerDriver == null || !isConnected2Internal()) {
                return false;
            }
            return printerDriver.getInfoGetter().isPrinterSupportrWriteRfid();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 判断连接 3系列打印机
     */
    public final boolean isModelSeries3() {
        // Integer division by 256 gives the family; models 768 to 1023 count as series 3. For
        // example 775 / 256 = 3 → true, while 1025 / 256 = 4 → false.
        int family = printerModel / 256;
        if (family == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断纸张类型
     *
     * @return PaperInfo
     */
    public PaperInfo getPaperInfo() {
        // The driver-managed models get a fresh PaperInfo; without a driver or link its state is
        // set to -1. A query is sent only when a config with a non-zero cut height exists;
        // otherwise the fresh object comes back unchanged.
        PaperInfo paperInfo = new PaperInfo();
        if (isSdkManagedModel()) {
            return paperInfo;
        } else if (printerDriver != null && isConnected2Internal()) {
            if (configBean != null && configBean.cutHeight != 0) {
                HeartbeatManager.getInstance().setBusy(false);
                paperInfo = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
                HeartbeatManager.getInstance().setBusy(true);
            }
            return paperInfo;
        } else {
            paperInfo.state = -1;
            return paperInfo;
        }
    }

    /**
     * 设置打印模式
     *
     * @param printMode 打印模式
     * @return 联机异常码
     */

    public int setPrintMode2(int printMode) {
        // -3 for the driver-managed models, -1 without a driver or live link, otherwise the
        // setter's own code, sent with the heartbeat manager marked not busy.
        if (isSdkManagedModel()) {
            return -3;
        }
        //判断驱动和连接是否初始化完毕
        if (printerDriver == null || !isConnected2Internal()) {
            return -1;
        }
        HeartbeatManager.getInstance().setBusy(false);
        int result = printerDriver.getInfoSetter().setPrintMode(printMode, connection.getOutputStream(), connection.getInputStream(), callback);
        HeartbeatManager.getInstance().setBusy(true);
        return result;
    }

    /**
     * 设置标签类型(自定义,间隙,无间隙)
     *
     * @param labelType 标签类型
     * @return 联机异常码
     */
    public final int setLabelType2(int labelType) {
        // paperType is stored in every case; commitTextData later passes it to generatePageData.
        // Models 99 and 52993 go straight to their tasks without a link check. The generic path
        // refreshes both versions first because setLabelType takes the software version, and a
        // not-ready link returns -1 with busy(true) restored.
        paperType = labelType;
        if (printerModel == 99) {
            return ((LpapiPrintTask) printerDriver.getPrintTask()).setGapType(labelType);
        } else if (printerModel == 52993) {
            return ((ZpPrintTask) printerDriver.getPrintTask()).mapLabelType(labelType);
        } else {
            //判断驱动和连接是否初始化完毕
            if (printerDriver == null || !isConnected2Internal()) {
                HeartbeatManager.getInstance().setBusy(true);
                return -1;
            }
            HeartbeatManager.getInstance().setBusy(false);
            int result;
            getHardwareVersion();
            getSoftwareVersion();
            synchronized (DataSend.sendDataLock) {
                result = printerDriver.getInfoSetter().setLabelType(labelType, printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(), connection.getInputStream(), callback);
            }
            HeartbeatManager.getInstance().setBusy(true);
            return result;
        }
    }

    /**
     * 蓝牙配网
     *
     * @param ssid     wifi ssid
     * @param password wifi 密码
     * @return 联机异常码
     */
    public synchronized int configureBluetoothNetwork(String ssid, String password) {
        // -3 in Wi-Fi mode; any exception, including one from a missing driver or connection,
        // gives -1. The finally block restores busy(true) on every exit, the early -3 return
        // included. No Callback is passed to the setter.
        int result;
        try {
            if (connectMode == 1) {
                return -3;
            }
            HeartbeatManager.getInstance().setBusy(false);
            result = printerDriver.getInfoSetter().setBluetoothDistributionNetwork(ssid, password, connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {
            return -1;
        } finally {
            HeartbeatManager.getInstance().setBusy(true);
        }
        return result;
    }

    /**
     * 设置Application
     */
    public boolean setApplication(Application application) {
        // A null argument is rejected and the previously set Application is kept.
        if (application == null) {
            return false;
        } else {
            this.application = application;
            return true;
        }
    }


    /**
     * 设置打印份数
     *
     * @param totalQuantity 打印总份数
     */
    public void setTotalQuantity(int totalQuantity) {
        // Ignored while no driver exists. Each connect builds a new driver, so the quantity must
        // be set again after every connect.
        if (this.printerDriver != null) {
            this.printerDriver.getPrintTask().setTotalQuantityOfPrints(totalQuantity);
        }
    }

    /**
     * 是否为由第三方SDK管理的型号
     */
    public final boolean isSdkManagedModel() {
        // These three models use their own drivers, so the generic setters and queries return
        // early or use defaults for them.
        return printerModel == 99
                || printerModel == 52993
                || printerModel == 53249;
    }

    /**
     * 移除第三方sdk的生命周期回调
     */
    public final boolean removeThirdPartyLifecycleCallbacks() {
        // Posts the work to the main looper with a 1000 ms delay, so the caller always gets true
        // at once and failures only reach the log. The task uses reflection:
        // ActivityThread.currentApplication gives the process Application, and its private
        // mActivityLifecycleCallbacks list is scanned for instances of one named class, each of
        // which is unregistered.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Application application =
                            (Application) Class.forName("android.app.ActivityThread")
                                    .getMethod("currentApplication")
                                    .invoke(null, (Object[]) null);
                    Field field =
                            Class.forName("android.app.Application")
                                    .getDeclaredField("mActivityLifecycleCallbacks");
                    field.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> activityLifecycleCallbacks =
                            (ArrayList<Application.ActivityLifecycleCallbacks>) field.get(application);
                    for (Application.ActivityLifecycleCallbacks callbacks : activityLifecycleCallbacks) {
                        if (callbacks.getClass().getCanonicalName() != null
                                && callbacks.getClass().getCanonicalName().equals("com.dothantech.common.c")) {
                            PrintLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            application.unregisterActivityLifecycleCallbacks(callbacks);
                        }
                    }
                } catch (Exception e) {
                    PrintLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000);
        return true;
    }


    /**
     * Holds pages between the caller and the driver's print task and runs the worker that feeds
     * them. waitDataCommit polls pageTaskQueue itself and pushes pages through commitData;
     * waitDataCommitNew lets a PrinterTask pull pages through NeedDataCallBack. Both ask the
     * caller for more pages with onBufferFree whenever four or fewer remain queued, and both stop
     * requesting once printState becomes 0 or 3.
     */
    public class PrintQueue {

        /**
         * A deque so the polling loop can put an unfinished page back at the front and send it
         * again before newer pages.
         */
        public final LinkedBlockingDeque<ProgressTracker> pageTaskQueue;
        /**
         * Guards the onBufferFree decision, and is the monitor the polling loop waits on while
         * paused; cancelPrint and the job-start methods notify it.
         */
        public final Object queueLock;

        /**
         * Passed to the driver's task for the whole job; it turns driver errors into state changes
         * before forwarding them to printCallback.
         */
        public final PrintCallback jobCallback;
        /**
         * Source of page indexes, reset to 1 at each job start; getAndAdd hands out the current
         * value. Example: after three pages are queued the counter reads 4, so the next request is
         * onBufferFree(4, 4).
         */
        public final AtomicInteger taskCounter;

        /**
         * Set by the needAppData loop when it asks for pages and cleared by each commit, so only
         * one request is outstanding at a time.
         */
        public boolean needsCommit = false;

        public PrintQueue() {
            pageTaskQueue = new LinkedBlockingDeque<>();
            queueLock = new Object();
            taskCounter = new AtomicInteger();
            jobCallback = new PrintCallback() {
                @Override
                public void onBufferFree(final int pageIndex, final int currentPageCount) {
                    // Buffer, cancel, pause, resume and ribbon events are forwarded to the
                    // caller's printCallback unchanged.
                    printCallback.onBufferFree(pageIndex, currentPageCount);
                }

                // The two-argument form is ignored; only onError(int) changes job state.
                @Override
                public void onError(final int errorCode, int currentPageCount) {

                }

                @Override
                public void onError(final int errorCode) {
                    // printState 4 is set first so pausePrint, which accepts states 1 and 4, goes
                    // ahead for pause errors. Other errors cancel the job unless ErrorCodes marks
                    // them as finishing a command, then reset the state and stop the worker. The
                    // caller sees errorCode >> 8, with 2 for a pause and 3 otherwise; e.g. 1543 →
                    // 6.
                    PrintLog.warn(PrintQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
                    printState = 4;
                    if (PrinterConstants.ErrorCodes.isPauseError(errorCode)) {
                        PrintQueue.this.pausePrint();
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                printCallback.onError(errorCode >> 8, 2);
                            }
                        });
                    } else {
                        boolean isCommandFinish = PrinterConstants.ErrorCodes.isCommandFinish(errorCode);
                        if (!isCommandFinish) {
                            PrintQueue.this.cancelPrint();
                        }
                        printState = 0;
                        if (printExecutor != null) {
                            printExecutor.shutdownNow();
                        }
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                printCallback.onError(errorCode >> 8, 3);
                            }
                        });
                    }

                }

                @Override
                public void onConcelJob(boolean finish) {
                    printCallback.onConcelJob(finish);
                }

                @Override
                public void onPause(boolean success) {
                    printCallback.onPause(success);
                }

                @Override
                public void onResume(boolean success) {
                    printCallback.onResume(success);
                }

                @Override
                public void onProgress(int currentPrinted, int total, HashMap<String, Object> parameters) {
                    // The total argument is stored rather than currentPrinted, so getPrintedCount
                    // returns it.
                    printedCount = total;
                    printCallback.onProgress(currentPrinted, total, parameters);
                }

                @Override
                public void onRibbonUsed(double ribbonUsed) {
                    printCallback.onRibbonUsed(ribbonUsed);
                }
            };
        }

        /**
         * Runs on the caller's thread: converts the bitmap through the current print task, numbers
         * the page from taskCounter, attaches RFID bytes when the printer can write them and an
         * EPC was given, and queues it. A malformed EPC reports 1543 through jobCallback and drops
         * this page without queuing it.
         */
        public void addBitmapTask(final int header, final Bitmap bitmap, final float width, final float height, int blackPoint, int zoomPointX, int zoomPointY, int widthScale, int heightScale, String epc) {
            if (bitmap == null) return;
            Object data = printerDriver.getPrintTask().generatePageData(header, bitmap, width, height, blackPoint, zoomPointX, zoomPointY, widthScale, heightScale);
            ProgressTracker task = new ProgressTracker(taskCounter.getAndAdd(1), data, blackPoint);
            task.height = height;
            if (isRfidWritable() && epc != null && epc.length() != 0) {
                try {
                    PrintLog.debug("JCPrinter", "commitData", "epc: " + epc);
                    task.rfidData = ByteUtil.convertRFIDStringToBytes(epc);
                } catch (NumberFormatException e) {
                    jobCallback.onError(1543);
                    return;
                }
            }
            try {
                PrintLog.debug("JCPrinter", "commitData", "printTask is " + task);
                pageTaskQueue.add(task);
            } catch (Exception e) {
                PrintLog.debug(PrintQueue.class.getSimpleName(), "commitData", e);
            }
            // Clearing the flag lets the needAppData loop request the next batch.
            needsCommit = false;
        }

        /**
         * Builds one page per template. The loop stops early in state 3 or 4 or without a driver.
         * A props entry without a valid printerImageProcessingInfo block reports 1540 and returns,
         * leaving earlier pages queued and needsCommit unchanged.
         */
        public void commitTextData(String[] printTemplateUrls, String[] printTemplateProps, String[] printTemplateEpcs) {
            PrintLog.debug("JCPrinter", "commitData", "进入commitData " + printTemplateUrls);
            if (printTemplateUrls.length != printTemplateProps.length) return;
            for (int i = 0; i < printTemplateUrls.length; i++) {
                if (printState == 4 || printState == 3) {
                    break;
                }
                if (printerDriver == null) {
                    break;
                }

                Object data = printerDriver.getPrintTask().generatePageData(printTemplateUrls[i], printTemplateProps[i], paperType);
                ProgressTracker task = new ProgressTracker(taskCounter.getAndAdd(1), data, getPrintQuantity(printTemplateProps[i]));
                try {
                    JSONObject imageProcessingJson = new JSONObject(printTemplateProps[i]);
                    imageProcessingJson = imageProcessingJson.getJSONObject("printerImageProcessingInfo");
                    // The width is read only to require that it is present; a missing field throws
                    // JSONException, which is reported as 1540.
                    imageProcessingJson.getInt("width");
                    task.height = imageProcessingJson.getInt("height");
                } catch (JSONException | NullPointerException e) {
                    jobCallback.onError(1540);
                    return;
                }
                // EPCs are taken by page index, which commitTextData in JCPrinter allows only when
                // the EPC list matches the template count or is empty.
                if (isRfidWritable() && printTemplateEpcs.length != 0) {
                    try {
                        PrintLog.debug("JCPrinter", "commitData", "epc: " + printTemplateEpcs[i]);
                        byte[] epcBytes = ByteUtil.convertRFIDStringToBytes(printTemplateEpcs[i]);
                        task.rfidData = epcBytes;
                    } catch (NumberFormatException e) {
                        jobCallback.onError(1543);
                        return;
                    }
                }
                try {
                    PrintLog.debug("JCPrinter", "commitData", "printTask is " + task);
                    pageTaskQueue.add(task);
                } catch (Exception e) {
                    PrintLog.debug(PrintQueue.class.getSimpleName(), "commitData", e);
                }
            }
            needsCommit = false;
        }

        /**
         * Returns the quantity from printerImageProcessingInfo, or 0 when the JSON or either field
         * is missing.
         */
        public final int getPrintQuantity(String propsJson) {
            int printQuantity = 0;
            try {
                JSONObject jsonObject = new JSONObject(propsJson);
                printQuantity = jsonObject.getJSONObject("printerImageProcessingInfo").getInt("printQuantity");
            } catch (JSONException e) {
            }
            return printQuantity;
        }

        /**
         * Sends the end command through the task, then sets state 3 so the loops stop, shuts down
         * and clears both workers, and reports onConcelJob(true) whatever endJob returned. Without
         * a driver it reports 23 with 2 plus onConcelJob(false).
         */
        public boolean endPrint() {
            PrintLog.debug(PrintQueue.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                jobCallback.onConcelJob(false);
                return false;
            }
            boolean result = printerDriver.getPrintTask().endJob(getOutputStream(), getInputStream(), jobCallback);
            printState = 3;
            ExecutorService service = printExecutor;
            if (service != null) {
                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }

            if (appDataExecutor != null) {
                appDataExecutor.shutdownNow();
            }
            appDataExecutor = null;
            printExecutor = null;
            PrintLog.debug(PrintQueue.class.getSimpleName(), "endPrint", "end");
            jobCallback.onConcelJob(true);
            return result;
        }

        /**
         * A job already in state 3 counts as cancelled. Otherwise state 3 is held during the
         * cancel command, then returns to 0 in finally and onConcelJob gets the result. The notify
         * wakes the polling loop if it is waiting in the paused state, and it then exits because
         * the state is no longer 1.
         */
        public boolean cancelPrint() {
            PrintLog.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "begin");
            if (printState == 3) {
                PrintLog.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                jobCallback.onConcelJob(false);
                return false;
            }
            printState = 3;
            boolean result = false;
            try {
                result = printerDriver.getPrintTask().cancelJob(getOutputStream(), getInputStream(), jobCallback);
            } catch (PrinterException e) {
                PrintLog.debug("JCPrinter", "cancelPrint", e);
            } finally {
                printState = 0;
                jobCallback.onConcelJob(result);
            }
            //取消，发出通知，取消打印操作线程
            synchronized (queueLock) {
                queueLock.notify();
            }

            ExecutorService service = printExecutor;
            if (service != null) {
                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            PrintLog.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
            return result;
        }

        /**
         * Accepted only from state 1 or 4; otherwise the caller gets onPause(false). State 2 is
         * set before the pause command, so the polling loop blocks on queueLock at its next pass.
         * A PrinterException from the command is only logged and true is still returned.
         */
        public boolean pausePrint() {
            PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "begin");
            if (printState != 1 && printState != 4) {
                if (printCallback != null) {
                    printCallback.onPause(false);
                }
                PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end1");
                return false;
            }
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return false;
            }
            printState = 2;
            try {
                printerDriver.getPrintTask().pause(getInputStream(), getOutputStream());
            } catch (PrinterException e) {
                PrintLog.debug("JCPrinter", "pausePrint", e);
            }
            PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end2");
            return true;
        }

        /**
         * Starts the job on the current task with jobCallback and the connection's streams;
         * without a driver it reports 23 with 2.
         */
        public void startJob() {
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return;
            }
            printerDriver.getPrintTask().startJob(jobCallback, getInputStream(), getOutputStream());
        }

        /**
         * Callback-driven feeding: resets the counter to 1, empties the queue and clears
         * needsCommit, stops the previous job's workers, builds two new ones and installs a data
         * callback on the PrinterTask before starting the job. The task then calls need for each
         * page and needAppData to start the loop that asks the caller for pages; printPage runs on
         * the print worker. A task that isn't a PrinterTask makes the method return before
         * startJob.
         */
        public void waitDataCommitNew() {
            PrintLog.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            taskCounter.set(1);
            pageTaskQueue.clear();
            needsCommit = false;
            try {
                //先停止打印操作
                if (printExecutor != null) {
                    //发出通知，取消打印操作线程
                    synchronized (queueLock) {
                        // Wakes any loop still waiting on the lock before its worker is
                        // interrupted, then waits until the executor reports it has shut down.
                        queueLock.notifyAll();
                    }
                    appDataExecutor.shutdownNow();
                    printExecutor.shutdownNow();
                    while (!printExecutor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
            } catch (Exception ex) {

            }
            // Fresh single-thread executors with unique names are created for every job, because
            // shutdownNow leaves the old ones unusable.
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            appDataExecutor = ThreadUtil.getSingleThreadPool("AppData-" + UUID.randomUUID());
            final PrinterTask printTask;
            try {
                printTask = (PrinterTask) printerDriver.getPrintTask();
            } catch (Exception exception) {
                return;
            }
            printTask.setDataCallBack(new NeedDataCallBack() {
                // Pages the task reported as already sent when an error occurred; need sends these
                // again, lowest index first, before taking new pages from the queue.
                public ArrayList<ProgressTracker> alreadyCommit = new ArrayList<>();

                @Override
                public void need() {
                    printExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PrintLog.debug(PrintQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + pageTaskQueue.size() + "     alreadyCommit.size:" + alreadyCommit.size());
                                if (alreadyCommit.size() > 0) {

                                    ProgressTracker pagePrintTask = alreadyCommit.get(0);
                                    alreadyCommit.remove(0);
                                    printTask.sendPageData(pagePrintTask);
                                } else {
                                    ProgressTracker pagePrintTask = null;

                                    // Up to four 2 s polls, about 8 s in all, giving up early once
                                    // printState is 0 or 3. If all four come back empty,
                                    // sendPageData receives null.
                                    for (int i = 0; i < 4; i++) {
                                        if (printState == 0 || printState == 3) {
                                            return;
                                        }
                                        pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                                        if (pagePrintTask != null) {
                                            break;
                                        }
                                    }

                                    printTask.sendPageData(pagePrintTask);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                PrintLog.debug(PrintQueue.class.getSimpleName(), "need()", "error:" + ex.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void needAppData() {
                    appDataExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs until interrupted or the job ends. While a request is
                                // outstanding it sleeps 1 ms per pass until a commit clears
                                // needsCommit. Example: with 3 pages queued and no request pending
                                // it sets the flag and calls onBufferFree with the next page index
                                // and 4.
                                while (true) {
                                    if (Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    if (needsCommit) {
                                        if (printState == 0 || printState == 3) {
                                            break;
                                        } else {
                                            Thread.sleep(1);
                                            continue;
                                        }
                                    }
                                    if (printState == 0 || printState == 3) {
                                        break;
                                    }
                                    synchronized (queueLock) {
                                        // 队列不超过4页时请求更多数据
                                        if ((pageTaskQueue.size() <= 4) && (printState != 3)) {
                                            needsCommit = true;
                                            PrintLog.info("JCPrinter", "needAppData", "" + pageTaskQueue.size());
                                            printCallback.onBufferFree(taskCounter.get(), 4);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // After an exception the field is cleared, so the next
                                // waitDataCommitNew's shutdownNow on it throws into its own catch.
                                appDataExecutor = null;
                            }
                        }
                    });


                }

                @Override
                public synchronized void onError(ArrayList<ProgressTracker> alreadySendTask) {
                    if (alreadySendTask != null && alreadySendTask.size() > 0) {
                        for (ProgressTracker pagePrintTask : alreadySendTask) {
                            if (!this.alreadyCommit.contains(pagePrintTask)) {
                                this.alreadyCommit.add(pagePrintTask);
                                PrintLog.debug(PrintQueue.class.getSimpleName(), "need()  onError", "pagePrintTask:" + pagePrintTask.toString());
                            }
                        }
                        Collections.sort(this.alreadyCommit, new Comparator<ProgressTracker>() {
                            @Override
                            public int compare(ProgressTracker o1, ProgressTracker o2) {
                                if (o1.getPageIndex() < o2.getPageIndex()) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        });
                    }
                }
            });
            // startJob runs only after the data callback is installed, so the task's first
            // requests find it in place.
            startJob();
            PrintLog.info("JCPrinter", "waitDataCommitNew", "outputStrem:" + printTask.outputStream + "    outputStrem2:" + ((BasePrintTask) printerDriver.getPrintTask()).outputStream);
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        printTask.printPage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        printExecutor = null;
                        PrintLog.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + ex.getMessage());
                    }
                    PrintLog.debug(PrintQueue.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");
                }
            });

        }

        /**
         * Polling feeder: resets the counter to 1, clears the queue, stops the previous worker and
         * starts a loop that asks for pages, polls the queue every 2 s and commits each page. The
         * loop waits on queueLock while paused and exits on state 0 or 3 or on interrupt.
         */
        public void waitDataCommit() {
            PrintLog.debug(PrintQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            taskCounter.set(1);
            pageTaskQueue.clear();
            if (printExecutor != null) {
                //发出通知，取消打印操作线程
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProgressTracker pagePrintTask = null;
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            if (printState == 2) {
                                synchronized (queueLock) {
                                    // Blocks until queueLock is notified, for example by
                                    // cancelPrint; the state check right after decides whether to
                                    // continue.
                                    queueLock.wait();
                                }
                            }

                            PrintLog.info("JCPrinter", "startJob", "判断printState：" + printState);
                            if ((printState == 0) || (printState == 3)) {
                                break;
                            }

                            // 队列不超过4页时请求更多数据
                            synchronized (queueLock) {
                                // Asks the caller for more pages whenever four or fewer are
                                // queued, every pass; e.g. with 2 pages queued and the counter at
                                // 7 it calls onBufferFree(7, 4).
                                if ((pageTaskQueue.size() <= 4) && (printState != 3)) {
                                    printCallback.onBufferFree(taskCounter.get(), 4);
                                }
                            }

                            pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                            if (pagePrintTask == null)
                                continue;// 无任务，继续等待
                            // 跳过已完成的任务
                            while (pagePrintTask.isFinished()) {
                                pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                            }

                            // The version getters hit the cache on most pages and query the
                            // printer only while the cached values are missing or invalid.
                            printerDriver.getPrintTask().commitData(pagePrintTask, getSoftwareVersion(), getHardwareVersion());

                            PrintLog.debug(PrintQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinished():" + pagePrintTask.isFinished() + "taskSize:" + pageTaskQueue.size());
                            // A partly sent page goes back to the front, so the next pass
                            // continues with it before any newer page.
                            if (pagePrintTask.isFinished() == false) {
                                // 未发送完成，放回队首
                                pageTaskQueue.addFirst(pagePrintTask);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Clearing the field after a failure means the next waitDataCommit starts
                        // a new worker without trying to stop this one.
                        printExecutor = null;
                    }
                    PrintLog.debug(PrintQueue.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });

        }
    }

    /**
     * Unchecked, so it can cross driver and DataSend calls without declarations;
     * checkPrinterConnect, cancelPrint and pausePrint catch it. errorCode carries the code given
     * by whoever throws it.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            super();
            this.errorCode = errorCode;
        }
    }
}
