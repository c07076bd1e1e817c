/*
 * Gives the print tasks and info getters many names for the same PrinterConstants arrays, plus a
 * few heads built here with PrinterConstants.head. Fields holding the same value share one array,
 * so writing into any of them changes every alias, PrinterConstants' field included. The static
 * flags at the end start false and are not set or reset in this class.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

/**
 * The print and query values under the names the print tasks and info getters use. Every value
 * is one of PrinterConstants' (see there for the frame and the commands).
 */
public class PrintConstants {

    // ---- query heads ----
    public static final byte[] DENSITY_GET = PrinterConstants.DENSITY_HEAD;
    /**
     * GET and INSTRUCTION names are the same head: the request command and the reply head are one
     * array.
     */
    public static final byte[] DENSITY_INSTRUCTION = PrinterConstants.DENSITY_HEAD;
    public static final byte[] SPEED_INSTRUCTION = PrinterConstants.SPEED_HEAD;
    public static final byte[] LABEL_TYPE_GET = PrinterConstants.LABEL_TYPE_HEAD;
    public static final byte[] LABEL_TYPE_CMD = PrinterConstants.LABEL_TYPE_HEAD;
    public static final byte[] LABEL_TYPE_HEAD = PrinterConstants.LABEL_TYPE_HEAD;
    public static final byte[] LABEL_TYPE_INSTRUCTION = PrinterConstants.LABEL_TYPE_HEAD;
    /**
     * 0x40 + 0x05 makes the language head 0x55 0x55 0x45, built here as a fresh array that
     * LANGUAGE_INSTRUCTION then shares.
     */
    public static final byte[] LANGUAGE_GET = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_LANGUAGE);
    public static final byte[] LANGUAGE_INSTRUCTION = LANGUAGE_GET;
    /**
     * Head 0x55 0x55 0x46 (0x40 + KEY_AUTO_SHUTDOWN).
     */
    public static final byte[] AUTO_SHUTDOWN_TIME_GET = PrinterConstants.autoShutDownTimeCommand;
    public static final byte[] ELECTRICITY_GET = PrinterConstants.electricityCommand;
    public static final byte[] ELECTRICITY_INSTRUCTION = PrinterConstants.electricityCommand;
    public static final byte[] AREA_CODE_GET = PrinterConstants.areaCodeCommand;
    public static final byte[] AREA_CODE_INSTRUCTION = PrinterConstants.areaCodeCommand;
    /**
     * Head 0x55 0x55 0x4C; the hardware names below use 0x4D.
     */
    public static final byte[] SOFTWARE_VERSION_GET = PrinterConstants.softwareVersionCommand;
    public static final byte[] SOFTWARE_VERSION_HEAD = PrinterConstants.softwareVersionCommand;
    public static final byte[] SOFTWARE_VERSION_INSTRUCTION = PrinterConstants.softwareVersionCommand;
    public static final byte[] HARDWARE_VERSION_GET = PrinterConstants.hardwareVersionCommand;
    public static final byte[] HARDWARE_VERSION_HEAD = PrinterConstants.hardwareVersionCommand;
    public static final byte[] HARDWARE_VERSION_INSTRUCTION = PrinterConstants.hardwareVersionCommand;
    /**
     * Head 0x55 0x55 0x4E; four names for one array.
     */
    public static final byte[] SN_GET = PrinterConstants.SN_HEAD;
    public static final byte[] SN_CMD = PrinterConstants.SN_HEAD;
    public static final byte[] SN_HEAD = PrinterConstants.SN_HEAD;
    public static final byte[] SN_INSTRUCTION = PrinterConstants.SN_HEAD;
    /**
     * Head 0x55 0x55 0x4F, the query for the 6-byte Bluetooth address.
     */
    public static final byte[] BLUETOOTH_ADDRESS_GET = PrinterConstants.bluetoothAddressCommand;
    public static final byte[] BLUETOOTH_ADDRESS_CMD = PrinterConstants.bluetoothAddressCommand;
    public static final byte[] BLUETOOTH_ADDRESS_HEAD = PrinterConstants.bluetoothAddressCommand;
    public static final byte[] BLUETOOTH_ADDRESS_INSTRUCTION = PrinterConstants.bluetoothAddressCommand;
    /**
     * Heads 0x47 and 0x48: the device and Bluetooth voice queries, each reused as its own reply
     * marker.
     */
    public static final byte[] DEVICE_VOICE_HEAD = PrinterConstants.deviceVoiceCommand;
    public static final byte[] DEVICE_VOICE_RESPONSE = PrinterConstants.deviceVoiceCommand;
    public static final byte[] BLUETOOTH_VOICE_HEAD = PrinterConstants.bluetoothVoiceCommand;
    public static final byte[] BLUETOOTH_VOICE_RESPONSE = PrinterConstants.bluetoothVoiceCommand;
    /**
     * 0x40 + 0x10 gives head 0x55 0x55 0x50, the printer-information reply.
     */
    public static final byte[] PRINTER_INFORMATION_RESPONSE = PrinterConstants.head(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_PRINTER_INFO);

    // ---- reply markers ----
    public static final byte[] UNSUPPORTED_RESPONSE = PrinterConstants.NOT_SUPPORTED_RESPONSE;
    /**
     * Whole status frames rather than bare heads: a match needs command 0x00, payload 1 and the
     * rest of the frame; the three names here are one array.
     */
    public static final byte[] NOT_SUPPORTED_RESPONSE = PrinterConstants.NOT_SUPPORTED_RESPONSE;
    public static final byte[] RESPONSE_ERROR_3 = PrinterConstants.NOT_SUPPORTED_RESPONSE;
    /**
     * Same form with payload 2, the failed-or-busy reply.
     */
    public static final byte[] FAILED_RESPONSE = PrinterConstants.FAILED_RESPONSE;
    public static final byte[] ERROR_RESPONSE = PrinterConstants.FAILED_RESPONSE;
    public static final byte[] RESPONSE_ERROR_2 = PrinterConstants.FAILED_RESPONSE;
    /**
     * Progress reply head 0x55 0x55 0xB3 under five names; the error names below all share head
     * 0xDB.
     */
    public static final byte[] PAGE_PROGRESS_HEAD = PrinterConstants.K1;
    public static final byte[] PAGE_PROGRESS_HEADER = PrinterConstants.K1;
    public static final byte[] PAGE_STATUS_HEADER = PrinterConstants.K1;
    public static final byte[] PAGE_NUMBER_HEAD = PrinterConstants.K1;
    public static final byte[] PAGE_NUMBER_HEADER = PrinterConstants.K1;
    public static final byte[] PRINT_ERROR_HEAD = PrinterConstants.N1;
    public static final byte[] PRINT_ERROR_HEADER = PrinterConstants.N1;
    public static final byte[] PRINTER_ERROR_HEAD = PrinterConstants.N1;
    public static final byte[] ERROR_STATUS_HEADER = PrinterConstants.N1;
    public static final byte[] ERROR_MARKER = PrinterConstants.N1;
    /**
     * Head 0x55 0x55 0x88, the compressed-batch progress reply.
     */
    public static final byte[] RESPONSE_MARKER = PrinterConstants.head(PrinterConstants.CMD_BATCH_PROGRESS);
    /**
     * Head 0x55 0x55 0xE0, pushed after each printed page.
     */
    public static final byte[] PAGE_NUMBER_RESPONSE = PrinterConstants.printQuantityHeader;
    /**
     * Heads 0xD0 and 0xF4: the replies to the cancel and print-end requests.
     */
    public static final byte[] CANCEL_RESPONSE = PrinterConstants.head(PrinterConstants.CMD_CANCEL);
    public static final byte[] END_RESPONSE = PrinterConstants.head(PrinterConstants.CMD_PRINT_END);

    /** The WiFi search datagram (0x57 0x46 frame); InstructionSetWiFi.insertIpData puts the ID in. */
    public static final byte[] SET_IP_HEADER = InstructionSetWiFi.frame(0, PrinterConstants.CMD_SET_IP, new byte[]{0});

    // ---- shared state flags ----
    public static boolean aborted;
    /**
     * Like aborted, these start false; this class never sets or clears them.
     */
    public static boolean communicationError;
    public static boolean hasAbnormalResponse;
    public static boolean hasPrinterError;
    public static boolean printErrorOccurred;
}
