/*
 * Gives legacy names to byte arrays held by PrinterConstants. Each field holds a reference to the
 * same array, not a copy, so a change to the contents of one shows through both names.
 */
package com.melbebex.www.jcprintersdk;

/**
 * The legacy query heads, reply markers and firmware CRC bodies under the names LegacyPrinterQuery
 * and PrinterSettingsImpl use; each is one of PrinterConstants' values.
 */
public class FibocomConstants {
    public static final byte[] labelTypeInstruction = PrinterConstants.LABEL_TYPE_HEAD;
    public static final byte[] printerDensityInstruction = PrinterConstants.DENSITY_HEAD;
    public static final byte[] printerSpeedInstruction = PrinterConstants.SPEED_HEAD;
    public static final byte[] INSTRUCTION_NOT_SUPPORTED = PrinterConstants.NOT_SUPPORTED_RESPONSE;
    public static final byte[] INSTRUCTION_FAILED = PrinterConstants.FAILED_RESPONSE;
    /** Firmware CRC bodies: the printer asks for the CRC, reports success or failure; the SDK confirms. */
    public static final byte[] FILE_CRC_SEND = PrinterConstants.FW_CRC_REQUEST;
    /**
     * FILE_CRC_SEND_SUCCESS and ENTER_REBOOT are the one FW_DONE array, so matching a reply
     * against them cannot tell the two cases apart.
     */
    public static final byte[] FILE_CRC_SEND_SUCCESS = PrinterConstants.FW_DONE;
    public static final byte[] ENTER_REBOOT = PrinterConstants.FW_DONE;
    public static final byte[] FILE_TRANSFAIL = PrinterConstants.FW_FAILED;
}
