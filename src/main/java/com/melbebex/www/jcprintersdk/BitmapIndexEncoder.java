/*
 * Both methods first map each PacketBuilder.IndexEntry, in list order, to a
 * BitmapFrameEncoder.PixelPoint with the same index and value. They then hand the points and their
 * count to BitmapFrameEncoder.
 */
package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Payloads of PacketBuilder's row packets, made by BitmapFrameEncoder's row packing.
 */
public class BitmapIndexEncoder {

    /**
     * Each entry's position as two bytes, high byte first: 300 gives 0x01 0x2C.
     */
    public static byte[] encodePositions(List<PacketBuilder.IndexEntry> entries) {
        return BitmapFrameEncoder.packPositions(toPoints(entries), entries.size());
    }

    /**
     * One flag per entry, 1 for a set position (value 0) and 0 otherwise, for ByteUtil.packFlags to pack.
     */
    public static byte[] compress(List<PacketBuilder.IndexEntry> entries) {
        return BitmapFrameEncoder.flagZeroPixels(toPoints(entries), entries.size());
    }

    static List<BitmapFrameEncoder.PixelPoint> toPoints(List<PacketBuilder.IndexEntry> entries) {
        // Presized to the entry count; an empty list gives an empty point list and a count of 0.
        List<BitmapFrameEncoder.PixelPoint> points = new ArrayList<>(entries.size());
        for (PacketBuilder.IndexEntry entry : entries) {
            points.add(new BitmapFrameEncoder.PixelPoint(entry.index, entry.value));
        }
        return points;
    }
}
