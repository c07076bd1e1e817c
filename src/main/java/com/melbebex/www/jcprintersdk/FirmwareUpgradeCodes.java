/*
 * Names firmware upgrade markers by reference: the CRC fields share PrinterConstants' arrays, and
 * the two check fields share the frames built in FirmwareUpgradeConstants.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Firmware upgrade values of PrinterSetterImpl, the same as FirmwareUpgradeConstants'.
 */
public class FirmwareUpgradeCodes {
    public static final byte[] CRC_CHECK_REQUEST = PrinterConstants.FW_CRC_REQUEST;
    public static final byte[] CRC_CHECK_SUCCESS = PrinterConstants.FW_DONE;
    /**
     * CRC_CHECK_SUCCESS and CRC_UPGRADE_FINISH refer to the same FW_DONE array.
     */
    public static final byte[] CRC_UPGRADE_FINISH = PrinterConstants.FW_DONE;
    public static final byte[] CRC_CHECK_ERROR = PrinterConstants.FW_FAILED;
    public static final byte[] FIRMWARE_CHECK_SUCCESS = FirmwareUpgradeConstants.UPGRADE_SUCCESS_RESPONSE;
    public static final byte[] FIRMWARE_CHECK_ERROR = FirmwareUpgradeConstants.UPGRADE_FAILED_RESPONSE;
}
