package com.melbebex.www.jcprintersdk;

import java.util.List;

/**
 * Payloads of PacketBuilder's row packets: the set positions of a row, or its flags for
 * ByteUtil.getString to pack.
 */
public class BitmapIndexEncoder {

    /**
     * Each entry's position as two bytes, high byte first: 300 gives 0x01 0x2C.
     */
    public static byte[] encodePositions(List<PacketBuilder.IndexEntry> entries) {
        byte[] out = new byte[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            int position = entries.get(i).index;
            out[2 * i] = (byte) (position >> 8);
            out[2 * i + 1] = (byte) position;
        }
        return out;
    }

    /**
     * One flag per entry, 1 for a set position (value 0) and 0 otherwise, padded with 0 to a
     * multiple of 8.
     */
    public static byte[] compress(List<PacketBuilder.IndexEntry> entries) {
        byte[] flags = new byte[(entries.size() + 7) / 8 * 8];
        for (int i = 0; i < entries.size(); i++) {
            flags[i] = (byte) (entries.get(i).value == 0 ? 1 : 0);
        }
        return flags;
    }
}
