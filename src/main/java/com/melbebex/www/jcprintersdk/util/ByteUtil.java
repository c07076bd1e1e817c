/*
 * Holds the low-level byte arithmetic of the printer protocol: unsigned reads, big-endian packing
 * and unpacking of numbers, bit and hex text for logs and RFID EPCs, and the XOR check byte. All
 * methods are static and keep no state.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte conversions shared by the packet builders, encoders and reply parsers.
 */
public class ByteUtil {

    /**
     * Indexed by a nibble, 0 to 15, to give its hex character.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The byte read unsigned, 0..255. */
    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    /** The bytes read as one unsigned big-endian number; {0x01, 0x2C} gives 300. */
    public static int byteArray2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the earlier ones up eight bits, so only the last four bytes survive
            // in an int and four bytes starting at 0x80 or more give a negative result; no bytes
            // give 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Four bytes, big-endian, so element 3 is the lowest byte. */
    public static byte[] int2ByteArray(int value) {
        // The casts keep only the low eight bits of each shift; 300 gives 00 00 01 2C.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * A binary-digit string: eight '0'/'1' characters per byte, most significant bit first, so
     * character j is '1' when bit j of the row (counted from the first byte's top bit) is set.
     * {0x80, 0x01} gives "1000000000000001".
     */
    public static String toBinaryString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 8);
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                // Shifting the signed byte sign-extends it, but the mask keeps only the tested
                // bit, so negative bytes print correctly.
                sb.append((b >> bit & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /**
     * Packs flags (one byte per position, nonzero = set) eight at a time into byte values, the
     * first flag of each group as the top bit: flags 1,0,0,0,0,0,0,1 give 0x81. A last group
     * shorter than eight is padded with clear flags.
     */
    public static List<Integer> packFlags(byte[] flags) {
        List<Integer> values = new ArrayList<>((flags.length + 7) / 8);
        for (int i = 0; i < flags.length; i += 8) {
            int value = 0;
            for (int j = 0; j < 8; j++) {
                // Each step shifts the group up and adds the next flag; past the end of flags a 0
                // is shifted in, so a final group of three flags 1,1,1 gives 0xE0.
                value = value << 1 | (i + j < flags.length && flags[i + j] != 0 ? 1 : 0);
            }
            values.add(value);
        }
        return values;
    }

    /**
     * A number as its shortest big-endian bytes: 0xAB gives {0xAB}, 0x1A2 gives {0x01, 0xA2}.
     * Numbers up to 0xFF give one byte; 0 gives {0}.
     */
    public static byte[] toShortestBytes(int value) {
        int n = 1;
        // Example 0x1A2: n starts at 1, 0x1A2 >>> 8 is 1 so n becomes 2, then 0x1A2 >>> 16 is 0 so
        // it stops. A negative value has its top bits set and always takes four bytes.
        while (n < 4 && value >>> (8 * n) != 0) {
            n++;
        }
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (value >>> (8 * (n - 1 - i)));
        }
        return bytes;
    }

    /** RFID (EPC) bytes as an upper-case hex string with no separators; no bytes give "". */
    public static String convertRFIDBytesToString(byte[] bytes) {
        return hex(bytes, "");
    }

    /**
     * An EPC hex string (either case, no separators) as bytes; "" gives no bytes. A string of odd
     * length or with any character other than 0-9, a-f, A-F throws NumberFormatException, which
     * the callers report as error 1543.
     */
    public static byte[] convertRFIDStringToBytes(String epc) {
        // Checked first so the loop below never reads past the last character.
        if (epc.length() % 2 != 0) {
            throw new NumberFormatException("EPC of odd length: " + epc);
        }
        byte[] bytes = new byte[epc.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The first character of each pair is the high nibble: "2C" gives 0x2C.
            bytes[i] = (byte) (hexDigit(epc.charAt(2 * i)) << 4 | hexDigit(epc.charAt(2 * i + 1)));
        }
        return bytes;
    }

    private static int hexDigit(char c) {
        // Character.digit also takes non-ASCII digits, which are no hex characters here.
        int digit = c < 0x80 ? Character.digit(c, 16) : -1;
        if (digit < 0) {
            throw new NumberFormatException("not a hex digit: " + c);
        }
        return digit;
    }

    /** Bytes for a log line: upper-case hex pairs separated by spaces, e.g. "55 55 A5". */
    public static String toHexLog(byte[] bytes) {
        return bytes == null ? "null" : hex(bytes, " ");
    }

    private static String hex(byte[] bytes, String gap) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // The gap goes before every pair but the first, since only then is the builder
            // non-empty.
            sb.append(sb.length() > 0 ? gap : "").append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** The unsigned big-endian 16-bit value at index; {0x01, 0x2C} at 0 gives 300. */
    public static int readShort(byte[] data, int index) {
        // Needs index + 1 inside data; an array ending earlier throws
        // ArrayIndexOutOfBoundsException.
        return (byte2int(data[index]) << 8) + byte2int(data[index + 1]);
    }

    /** XOR of data[from] to data[to - 1]: the check byte of the printer's frames. */
    public static byte xor(byte[] data, int from, int to) {
        byte xor = 0;
        for (int i = from; i < to; i++) {
            // An empty range, from >= to, gives 0.
            xor ^= data[i];
        }
        return xor;
    }
}
