/*
 * Holds the firmware upgrade markers: the four CRC fields reuse PrinterConstants' arrays, and the
 * two end frames are built once when the class is initialized.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Firmware upgrade values of PrinterInfoSetterImpl: CRC bodies for
 * DataGenerator.generateCyclicRedundancyCheck, and the whole frames that end the XOR transfer.
 */
public class FirmwareUpgradeConstants {
    public static final byte[] CRC_CHECK_REQUEST = PrinterConstants.FW_CRC_REQUEST;
    public static final byte[] CRC_UPGRADE_COMPLETE = PrinterConstants.FW_DONE;
    /**
     * CRC_UPGRADE_COMPLETE and CRC_UPGRADE_COMPLETE_ACK are the same array, FW_DONE.
     */
    public static final byte[] CRC_UPGRADE_COMPLETE_ACK = PrinterConstants.FW_DONE;
    public static final byte[] CRC_UPGRADE_FAILED = PrinterConstants.FW_FAILED;
    /** XOR transfer end: 0x55 0x55 0x9D / 0x9E frames with payload 1. */
    public static final byte[] UPGRADE_SUCCESS_RESPONSE = PrinterConstants.frame(PrinterConstants.FW_DONE[0], 1);
    public static final byte[] UPGRADE_FAILED_RESPONSE = PrinterConstants.frame(PrinterConstants.FW_FAILED[0], 1);
}
