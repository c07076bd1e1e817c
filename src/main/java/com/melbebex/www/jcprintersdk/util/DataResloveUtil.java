/*
 * Finds a byte pattern inside received data by trying each start position in turn.
 */
package com.melbebex.www.jcprintersdk.util;

public class DataResloveUtil {

    /** The index of the first occurrence of find in src, or -1 (also for a null src). */
    public static int getByteIndexOf(byte[] src, byte[] find) {
        if (src == null) {
            return -1;
        }
        outer:
        for (int i = 0; i <= src.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) {
                if (src[i + j] != find[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
