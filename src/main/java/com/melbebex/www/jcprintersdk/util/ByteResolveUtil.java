/*
 * Decodes fields of the printer's status and config replies, given the position of the frame
 * marker in the received bytes. The status accessors each read one fixed offset from index.
 * reslovePrinterConfig walks the config payload item by item into a ConfigBean. resloveConfigColor
 * then copies that bean's colour string over the colour flags taken from the status frame.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.util.Arrays;

/**
 * Reads the printer status frame and the config frame. Offsets are relative to the frame marker
 * (0x55 0x55 cmd); the byte at +3 is the payload length and the payload starts at +4.
 * Status payload: +4/+5 single-colour max cache, +6/+7 packet size, +8/+9 double-colour max
 * cache, +10/+11 send packet length, +12 packet interval (length 0x0A and up), +13 colour
 * support, +14 protocol version (length 0x0D and up). Multi-byte values are high byte first.
 */
public class ByteResolveUtil {

    public static int resloveSingleColorMaxCacheSize(byte[] status, int index) {
        // No bounds check of its own: status must hold index + 5; bytes 0x01 0x2C there give 300.
        return ByteUtil.readShort(status, index + 4);
    }

    public static int reslovePacketSize(byte[] status, int index) {
        return ByteUtil.readShort(status, index + 6);
    }

    public static int resloveDoubleColorMaxCacheSize(byte[] status, int index) {
        return ByteUtil.readShort(status, index + 8);
    }

    public static int resloveSendPacketLength(byte[] status, int index) {
        return ByteUtil.readShort(status, index + 10);
    }

    public static int reslovePacketInterval(byte[] status, int index) {
        return ByteUtil.byte2int(status[index + 12]);
    }

    public static int resloveSupportColor(byte[] status, int index) {
        return ByteUtil.byte2int(status[index + 13]);
    }

    public static int resloveProtocolVersion(byte[] status, int index) {
        // Reads the furthest offset of all the status fields; an array ending before index + 14
        // throws ArrayIndexOutOfBoundsException.
        return ByteUtil.byte2int(status[index + 14]);
    }

    /**
     * Config payload: items of [key][value length][value], each handed to ConfigBean.printConfig.
     *
     * @return the filled bean, or null when the frame is cut short or a value is shorter than its
     * key reads
     */
    public static ConfigBean reslovePrinterConfig(byte[] data, int index) {
        // The header, up to the length byte at index + 3, must be present before that byte is
        // read.
        if (index + 4 > data.length) {
            return null;
        }
        int pos = index + 4;
        // Example: length byte 6 puts the payload at index + 4 through index + 9, so end is index
        // + 10.
        int end = pos + ByteUtil.byte2int(data[index + 3]);
        if (end > data.length) {
            return null;
        }
        ConfigBean configBean = new ConfigBean();
        try {
            // Each item needs its key and length bytes; a single leftover byte before end is
            // ignored.
            while (pos + 2 <= end) {
                // Example: key 0x01 with length 2 spans four bytes, so the next item starts four
                // bytes later.
                int valueEnd = pos + 2 + ByteUtil.byte2int(data[pos + 1]);
                if (valueEnd > end) {
                    return null;
                }
                ConfigBean.printConfig(configBean, ByteUtil.byte2int(data[pos]), Arrays.copyOfRange(data, pos + 2, valueEnd));
                pos = valueEnd;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return configBean;
    }

    /**
     * Copies the config's colour bitmap (bit n = colour mode n) into colorSupport; without one,
     * colorSupport keeps what the status frame gave.
     */
    public static void resloveConfigColor(ConfigBean configBean, int[] colorSupport) {
        if (configBean.supportColor == null) {
            return;
        }
        // Stops at the shorter of the two; any character other than '1' clears the flag, so "101"
        // over a four-slot array gives 1, 0, 1 and leaves slot 3 unchanged.
        for (int i = 0; i < colorSupport.length && i < configBean.supportColor.length(); i++) {
            colorSupport[i] = configBean.supportColor.charAt(i) == '1' ? 1 : 0;
        }
    }
}
