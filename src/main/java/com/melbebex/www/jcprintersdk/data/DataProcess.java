/*
 * Keeps the one shared set of error bytes that DataSend.errorCode skips when it reads replies;
 * setIgnoredErrors replaces the set and isIgnoredError tests a byte against it.
 */
package com.melbebex.www.jcprintersdk.data;

/**
 * Which printer error bytes a print job ignores (e.g. 0x0A for the whole of a LabelPrintTask
 * job): DataSend treats an error frame with such a byte as no error.
 */
public class DataProcess {

    /**
     * The array is swapped whole and never changed in place, so a reader sees one complete set.
     */
    private static volatile byte[] ignoredErrors = new byte[0];

    public static void setIgnoredErrors(byte[] errors) {
        // Null clears the set; the clone keeps later changes to the caller's array from affecting
        // it.
        ignoredErrors = errors == null ? new byte[0] : errors.clone();
    }

    static boolean isIgnoredError(byte error) {
        for (byte ignored : ignoredErrors) {
            if (ignored == error) {
                return true;
            }
        }
        return false;
    }
}
