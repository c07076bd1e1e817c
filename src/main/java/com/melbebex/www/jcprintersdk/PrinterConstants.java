/*
 * Builds every protocol byte array once, at class initialization, from command numbers through
 * head and frame. Settings and queries share one key table, offset by CMD_SET_BASE or
 * CMD_GET_BASE. Many fields are aliases of one array, so they are the same object. The class also
 * holds mutable shared state: the HeartStatus the heartbeat compares against, and a set of error
 * flags. ErrorCodes sorts printer error codes into those that pause a job and those that end it.
 */
package com.melbebex.www.jcprintersdk;

import com.google.zxing.BarcodeFormat;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.data.NiimbotSppPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * The printer link's protocol values, set here once (the other constants classes name them).
 * A reply carries its request's command byte (frame: NiimbotSppPacket); a "head" is 0x55 0x55 command.
 */
public class PrinterConstants {

    // ---- command bytes ----
    public static final int CMD_PRINT_START = 0x01;        // [1] or [copies hi, lo, colour mode, start mode]
    /**
     * Two-byte values go high byte first: 600 rows is 0x02, 0x58 (2 x 256 + 88).
     */
    public static final int CMD_PAGE_HEIGHT = 0x02;        // [rows hi, lo]
    public static final int CMD_PAGE_START = 0x03;         // [1] or [mode]
    public static final int CMD_PAGE_SIZE = 0x04;          // [rows hi, lo, columns hi, lo, copies hi, lo, top margin, flags]
    public static final int CMD_PRINT_TIMES = 0x05;        // [copies hi, lo]
    public static final int CMD_MARGIN_TOP = 0x06;         // [rows]
    public static final int CMD_PAGE_NUMBER = 0x07;        // [current hi, lo, total hi, lo]
    public static final int CMD_PAUSE_RESUME = 0x08;       // [1 pause, 0 resume]
    public static final int CMD_WRITE_RFID = 0x09;         // [rfid bytes]
    public static final int CMD_ALLOW_PRINT_CLEAR = 0x0A;  // [1]
    public static final int CMD_CHECK_DATA = 0x0B;         // [chunk hi, lo] -> [chunk hi, lo, 1 received]
    public static final int CMD_CHECK_RESEND = 0x0C;       // [rows hi, lo] -> [rows hi, lo, 1 received / 3 resend]
    /** LZO batch: 0x55 0x55 0x0D, length hi, lo, batch hi, lo, data, XOR, 0xAA 0xAA (two length bytes). */
    public static final int CMD_COMPRESS_DATA = 0x0D;
    public static final int CMD_SET_IP = 0x0E;             // WiFi search (0x57 0x46 frame): [0] -> [name bytes]
    /** Status reply to any request: payload 1 = not supported, 2 = failed or busy. */
    public static final int CMD_STATUS_REPLY = 0x00;

    /**
     * Settings use 0x20 + key and queries 0x40 + key: density is set with 0x21 and read with 0x41,
     * and KEY_RESET gives 0x3F. The key list ends at 0x1F, so set commands stay below 0x40 and
     * never collide with queries.
     */
    public static final int CMD_SET_BASE = 0x20;
    public static final int CMD_GET_BASE = 0x40;
    // setting / query keys (CMD_SET_BASE + key, CMD_GET_BASE + key)
    public static final int KEY_DENSITY = 0x01;
    public static final int KEY_SPEED = 0x02;
    public static final int KEY_LABEL_TYPE = 0x03;
    public static final int KEY_PRINT_MODE = 0x04;
    public static final int KEY_LANGUAGE = 0x05;
    public static final int KEY_AUTO_SHUTDOWN = 0x06;
    public static final int KEY_DEVICE_VOICE = 0x07;
    public static final int KEY_BLUETOOTH_VOICE = 0x08;
    public static final int KEY_ELECTRICITY = 0x09;
    public static final int KEY_VOLUME_LEVEL = 0x0A;
    public static final int KEY_AREA_CODE = 0x0B;           // 2 bytes
    public static final int KEY_SOFTWARE_VERSION = 0x0C;    // [major, minor]
    public static final int KEY_HARDWARE_VERSION = 0x0D;    // [major, minor]
    public static final int KEY_SN = 0x0E;                  // text
    public static final int KEY_BLUETOOTH_ADDRESS = 0x0F;   // 6 bytes
    public static final int KEY_PRINTER_INFO = 0x10;        // [sw major, minor, hw major, minor, rfid, rfid write]
    public static final int KEY_RFID_INFO = 0x11;           // [state, uuid n, uuid, code n, code, serial n, serial, all hi, lo, used hi, lo, type]
    public static final int KEY_RFID_SUCCESS_TIMES = 0x12;  // [total hi, lo, success hi, lo]
    public static final int KEY_PRINTING_HISTORY = 0x13;    // [count, then count x (uuid n, uuid, metres hi, lo)]
    public static final int KEY_ANTI = 0x14;                // set: anti level; get: anti-counterfeit key text
    public static final int KEY_LABEL_MATERIAL = 0x15;      // set only (its get command would be 0x55)
    public static final int KEY_POSITIONING_CALIBRATION = 0x16;
    public static final int KEY_KEY_FUNCTION = 0x17;        // [key, function]
    public static final int KEY_PRINTER_TIME = 0x18;        // [values...]
    public static final int KEY_WIFI_CONFIG = 0x19;         // set: [ssid n, ssid, password n, password]; get: ssid
    /**
     * Query command 0x5A, which is PROTOCOL_PROBE's head.
     */
    public static final int KEY_PRINTER_MODEL = 0x1A;       // [model hi, lo]
    /**
     * Its reply frames are PROTOCOL_V1_MARK to PROTOCOL_V3_MARK below, all with command 0x5B.
     */
    public static final int KEY_PROTOCOL_LEVEL = 0x1B;      // [1, 2 or 3]
    public static final int KEY_PAPER_GAP = 0x1C;           // [state, gap pixels hi, lo]
    public static final int KEY_BUSY = 0x1D;                // [0 idle, 1 busy]
    public static final int KEY_CONNECT = 0x1E;             // [1]
    public static final int KEY_RESET = 0x1F;               // set only: factory settings

    /** Progress query; answered by a 0xB3 frame, or by a 0x88 frame when the payload is a batch number. */
    public static final int CMD_PROGRESS_QUERY = 0xA3;
    /** Progress reply: [page hi, lo, batch, 0, spare packets hi, lo, error, pause, rfid n, rfid]. */
    public static final int CMD_PROGRESS = 0xB3;
    /** Compressed-batch progress reply: [batch hi, lo, status, page hi, lo, batch, 0, spare hi, lo, error, pause]. */
    public static final int CMD_BATCH_PROGRESS = 0x88;
    /** Status frame (layout in ByteResolveUtil); request and reply. */
    public static final int CMD_PRINTER_STATUS = 0xB5;
    /** Config frame: items [key][n][n bytes] for ConfigBean; request and reply. */
    public static final int CMD_PRINTER_CONFIG = 0xB6;
    public static final int CMD_CANCEL = 0xD0;             // [1] -> [1 done, 0 not yet]
    public static final int CMD_ERROR = 0xDB;              // pushed or replied: [error code]
    public static final int CMD_HEARTBEAT = 0xDC;          // -> [cover, battery, paper]
    public static final int CMD_STATUS = 0xDD;             // older heartbeat, same reply
    public static final int CMD_PROGRESS_PUSH = 0xE0;      // pushed after a page: [printed hi, lo]
    public static final int CMD_PAGE_END = 0xE4;           // [1] -> [1 done, 0 not yet]
    public static final int CMD_PRINT_END = 0xF4;          // [1] -> [1 done, 0 not yet]

    // ---- firmware upgrade ----
    public static final int CMD_FW_START = 0x90;           // [version text] -> [0 accepted, 1 refused, 2 main board busy]
    public static final int CMD_FW_START_MAIN = 0x91;      // main control panel, same form
    /** Progress request from the printer: 0x55 0x55 0x9A, block hi, lo, 0, 0, check, 0xAA 0xAA (check: 4 CRC bytes or 1 XOR byte). */
    public static final int CMD_FW_PROGRESS = 0x9A;
    /** Data: 0x55 0x55 0x9B, block hi, lo, length hi, lo, data, check (4 CRC bytes or 1 XOR byte), 0xAA 0xAA. */
    public static final int CMD_FW_DATA = 0x9B;
    public static final int CMD_FW_DATA_END = 0x9C;        // same form without data: the last block was sent
    public static final int CMD_FW_CRC_SEND = 0x93;        // 5-byte body: 0x93 and the firmware CRC32
    /** Firmware bytes per block; progress frames count blocks (from the setters' comments). */
    public static final int FW_BLOCK_SIZE = 200;
    /** 5-byte bodies of the CRC frames (DataGenerator.generateCyclicRedundancyCheck). */
    public static final byte[] FW_CRC_REQUEST = {(byte) 0x92, 0, 0, 0, 0};
    /** Upgrade done; the printer sends it and the SDK sends it back as the acknowledgement. */
    public static final byte[] FW_DONE = {(byte) 0x9D, 0, 0, 0, 0};
    /**
     * Failure counterpart of FW_DONE, with the same five-byte form and first byte 0x9E.
     */
    public static final byte[] FW_FAILED = {(byte) 0x9E, 0, 0, 0, 0};

    // ---- reply markers ----
    public static final byte[] NOT_SUPPORTED_RESPONSE = frame(CMD_STATUS_REPLY, 1);
    /**
     * Payload 2. The busy, update-rejected and upgrade-refused names below are this same array, so
     * a busy printer and a refused upgrade look alike.
     */
    public static final byte[] FAILED_RESPONSE = frame(CMD_STATUS_REPLY, 2);
    public static final byte[] unsupportedResponse = NOT_SUPPORTED_RESPONSE;
    public static final byte[] busyResponse = FAILED_RESPONSE;
    public static final byte[] UPDATE_REJECTED_RESPONSE = FAILED_RESPONSE;
    public static final byte[] UPGRADE_REFUSED_RESPONSE = FAILED_RESPONSE;
    /**
     * The firmware-start reply with payload 2, main board busy; it has command 0x90 where
     * FAILED_RESPONSE has 0x00.
     */
    public static final byte[] UPDATE_MAIN_CONTROL_PANEL = frame(CMD_FW_START, 2);

    /**
     * 0x40 + 0x1A = 0x5A: a bare head, the same three bytes as the model query and its reply.
     */
    public static final byte[] PROTOCOL_PROBE = head(CMD_GET_BASE + KEY_PRINTER_MODEL);
    /**
     * Whole frames of command 0x5B with payload 1, 2 or 3, so the three marks differ at least in
     * their level byte.
     */
    public static final byte[] PROTOCOL_V1_MARK = frame(CMD_GET_BASE + KEY_PROTOCOL_LEVEL, 1);
    public static final byte[] PROTOCOL_V2_MARK = frame(CMD_GET_BASE + KEY_PROTOCOL_LEVEL, 2);
    public static final byte[] PROTOCOL_V3_MARK = frame(CMD_GET_BASE + KEY_PROTOCOL_LEVEL, 3);
    /** Any error frame in the protocol reply: the printer has a fault. */
    public static final byte[] PROTOCOL_ERROR_MARK = head(CMD_ERROR);
    /**
     * The same array as FAILED_RESPONSE, so busy and failed replies cannot be told apart by this
     * mark.
     */
    public static final byte[] PROTOCOL_BUSY_MARK = FAILED_RESPONSE;
    public static final byte[] PRINTER_CONFIG_CMD = head(CMD_PRINTER_CONFIG);
    /**
     * Heartbeat request with payload 1; HeartBeatTask takes the first three bytes of whatever
     * command it is given as the reply head to look for.
     */
    public static final byte[] HEARTBEAT_CMD = frame(CMD_HEARTBEAT, 1);
    /**
     * Same request on the older status command 0xDD.
     */
    public static final byte[] STATUS_CMD = frame(CMD_STATUS, 1);
    public static final byte[] CANCEL_CMD = frame(CMD_CANCEL, 1);
    public static final byte[] CANCEL_PRINT_REQUEST = CANCEL_CMD;
    public static final byte[] END_ACK_REQUEST = frame(CMD_PRINT_END, 1);
    public static final byte[] PAGE_ACK_REQUEST = frame(CMD_PAGE_END, 1);

    /**
     * K1 is the progress reply head 0x55 0x55 0xB3 and N1 the error head 0x55 0x55 0xDB; the names
     * that follow are aliases of these two arrays.
     */
    public static final byte[] K1 = head(CMD_PROGRESS);
    public static final byte[] N1 = head(CMD_ERROR);
    public static final byte[] pageCountHeader = K1;
    public static final byte[] WAIT_PAGE_HEADER = K1;
    public static final byte[] PAGE_NUMBER_HEADER = K1;
    public static final byte[] printErrorHeader = N1;
    public static final byte[] PRINT_ERROR_HEADER = N1;
    public static final byte[] ERROR_REPORT_HEADER = N1;
    /**
     * Head 0x55 0x55 0xE0 of the page-printed push.
     */
    public static final byte[] printQuantityHeader = head(CMD_PROGRESS_PUSH);

    // ---- query heads (request command = reply head) ----
    public static final byte[] DENSITY_HEAD = head(CMD_GET_BASE + KEY_DENSITY);
    public static final byte[] SPEED_HEAD = head(CMD_GET_BASE + KEY_SPEED);
    public static final byte[] LABEL_TYPE_HEAD = head(CMD_GET_BASE + KEY_LABEL_TYPE);
    public static final byte[] SN_HEAD = head(CMD_GET_BASE + KEY_SN);
    public static final byte[] VOLUME_LEVEL = head(CMD_GET_BASE + KEY_VOLUME_LEVEL);
    public static final byte[] WIFI_CONFIG_TAG = head(CMD_GET_BASE + KEY_WIFI_CONFIG);
    public static final byte[] densityCommand = DENSITY_HEAD;
    public static final byte[] labelTypeCommand = LABEL_TYPE_HEAD;
    public static final byte[] snCommand = SN_HEAD;
    /**
     * Electricity 0x49, auto shutdown 0x46, device voice 0x47, Bluetooth voice 0x48, area code
     * 0x4B, versions 0x4C and 0x4D, Bluetooth address 0x4F.
     */
    public static final byte[] electricityCommand = head(CMD_GET_BASE + KEY_ELECTRICITY);
    public static final byte[] autoShutDownTimeCommand = head(CMD_GET_BASE + KEY_AUTO_SHUTDOWN);
    public static final byte[] deviceVoiceCommand = head(CMD_GET_BASE + KEY_DEVICE_VOICE);
    public static final byte[] bluetoothVoiceCommand = head(CMD_GET_BASE + KEY_BLUETOOTH_VOICE);
    public static final byte[] areaCodeCommand = head(CMD_GET_BASE + KEY_AREA_CODE);
    public static final byte[] softwareVersionCommand = head(CMD_GET_BASE + KEY_SOFTWARE_VERSION);
    public static final byte[] hardwareVersionCommand = head(CMD_GET_BASE + KEY_HARDWARE_VERSION);
    public static final byte[] bluetoothAddressCommand = head(CMD_GET_BASE + KEY_BLUETOOTH_ADDRESS);

    // ---- firmware CRC bodies under the callers' names ----
    public static final byte[] CRC_REQUEST = FW_CRC_REQUEST;
    /**
     * Every name in this block is FW_CRC_REQUEST, FW_DONE or FW_FAILED itself, so changing a byte
     * of one changes all the names that share it.
     */
    public static final byte[] CRC_UPDATE_READY = FW_CRC_REQUEST;
    public static final byte[] UPGRADE_COMPLETE = FW_DONE;
    public static final byte[] UPGRADE_COMPLETE_ACK = FW_DONE;
    public static final byte[] UPGRADE_FINISH_REQUEST = FW_DONE;
    public static final byte[] UPGRADE_FINISH_CONFIRM = FW_DONE;
    public static final byte[] CRC_UPDATE_COMPLETE = FW_DONE;
    public static final byte[] CRC_UPDATE_COMPLETE_ACK = FW_DONE;
    public static final byte[] CRC_UPDATE_CONFIRM = FW_DONE;
    public static final byte[] CRC_SEND_END = FW_DONE;
    public static final byte[] CRC_SEND_COMPLETE = FW_DONE;
    public static final byte[] UPGRADE_FAILED = FW_FAILED;
    public static final byte[] UPGRADE_CHECK_FAILED = FW_FAILED;
    public static final byte[] FIRMWARE_CHECK_FAILED = FW_FAILED;
    public static final byte[] CRC_UPDATE_FAILED = FW_FAILED;
    public static final byte[] CRC_CHECK_FAILED = FW_FAILED;

    // ---- drawBarCode's type: the symbology each number names (README); any other number draws Code 128 ----
    public static final Map<Integer, BarcodeFormat> BARCODE_TYPES = new HashMap<>();

    static {
        // Numbers 1 to 9 are the only keys; get returns null for any other, including 0.
        BARCODE_TYPES.put(1, BarcodeFormat.CODE_128);
        BARCODE_TYPES.put(2, BarcodeFormat.CODE_39);
        BARCODE_TYPES.put(3, BarcodeFormat.CODE_93);
        BARCODE_TYPES.put(4, BarcodeFormat.EAN_13);
        BARCODE_TYPES.put(5, BarcodeFormat.EAN_8);
        BARCODE_TYPES.put(6, BarcodeFormat.UPC_A);
        BARCODE_TYPES.put(7, BarcodeFormat.UPC_E);
        BARCODE_TYPES.put(8, BarcodeFormat.ITF);
        BARCODE_TYPES.put(9, BarcodeFormat.CODABAR);
    }

    // ---- shared state flags ----
    public static HeartStatus heartStatus = new HeartStatus();
    /**
     * heartStatus above is the object HeartBeatTask.report compares each reply with and updates in
     * place. These flags default to false, and nothing in this class sets or clears them.
     */
    public static boolean abnormalError;
    public static boolean abnormalFlag;
    public static boolean communicationFailed;
    public static boolean errorOccurred;
    public static boolean hasCommunicationError;
    public static boolean hasPrintError;
    public static boolean instructionError;

    /** 0x55 0x55 command: the head a reply with this command starts with. */
    public static byte[] head(int command) {
        // A fresh array per call, but each constant above keeps its one array. The cast keeps the
        // low eight bits, so head(0xDC) is 0x55, 0x55 and the byte value -36.
        return new byte[]{0x55, 0x55, (byte) command};
    }

    /** The whole frame of a command and its payload bytes. */
    public static byte[] frame(int command, int... payload) {
        // Each payload int is narrowed to a byte the same way: 2 stays 2, and 300 becomes 44 (300
        // - 256). The packet object then gives the bytes of the whole frame.
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        return new NiimbotSppPacket((byte) command, data).toBytes();
    }

    /**
     * Printer error codes as the SDK carries them: the printer's error byte shifted left by 8
     * (an error frame with byte 3 gives 768).
     */
    public static class ErrorCodes {
        /**
         * Values: COVER_OPEN 256, NO_PAPER 512, LOW_BATTERY 768, STOPPED_BY_PRINTER 1280,
         * OVERHEATED 1792, PAPER_JAM 2048. Bytes 4 and 6 have no name here and give 1024 and 1536.
         */
        public static final int COVER_OPEN = 0x01 << 8;
        public static final int NO_PAPER = 0x02 << 8;
        public static final int LOW_BATTERY = 0x03 << 8;
        /** The printer stopped the job itself (its key was pressed); the job is already over. */
        public static final int STOPPED_BY_PRINTER = 0x05 << 8;
        public static final int OVERHEATED = 0x07 << 8;
        public static final int PAPER_JAM = 0x08 << 8;

        /** Errors the user can clear at the printer; the job pauses and can be resumed. */
        public static boolean isPauseError(int errorCode) {
            // Five named codes only; STOPPED_BY_PRINTER and any unnamed code such as 1024 return
            // false.
            return errorCode == COVER_OPEN || errorCode == NO_PAPER || errorCode == LOW_BATTERY
                    || errorCode == OVERHEATED || errorCode == PAPER_JAM;
        }

        /** The printer has already ended the job, so no cancel command is needed. */
        public static boolean isCommandFinish(int errorCode) {
            // Only 1280 (byte 5) returns true; every pause error returns false here.
            return errorCode == STOPPED_BY_PRINTER;
        }
    }
}
