package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;

public class ResponseFrame {
    public byte command;
    public byte[] data;

    public ResponseFrame(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * Frame layout: 0x55 0x55, type, length, payload, XOR checksum, 0xAA 0xAA.
     * A frame cut short at the end of the buffer is skipped; the frames before it are kept.
     */
    public static ResponseFrame[] parse(byte[] data) {
        if (data == null) {
            return new ResponseFrame[0];
        }
        ArrayList<ResponseFrame> frames = new ArrayList<>();
        try {
            int i = 0;
            // Eight bytes is the smallest frame: two header bytes, type, length, one payload byte,
            // checksum and two trailer bytes.
            while (i <= data.length - 8) {
                if (data[i] == 85 && data[i + 1] == 85) {
                    // Length is an unsigned byte, 1 to 255.
                    int length = data[i + 3] & 0xFF;
                    if (length > 0 && i + 6 + length < data.length && data[i + 5 + length] == -86 && data[i + 6 + length] == -86) {
                        byte type = data[i + 2];
                        // Covers length, type and payload; type 0x01, length 2, payload 0x10 0x20
                        // gives 0x33.
                        byte checksum = (byte) (length ^ type);
                        for (int j = 0; j < length; j++) {
                            checksum = (byte) (checksum ^ data[i + 4 + j]);
                        }
                        int start = i + 4;
                        int end = start + length;
                        if (checksum == data[end]) {
                            frames.add(new ResponseFrame(type, Arrays.copyOfRange(data, start, end)));
                        }
                    }
                }
                // Advances one byte even after a match, so headers inside a frame already read are
                // still tried.
                i++;
            }
            return frames.toArray(new ResponseFrame[0]);
        } catch (Exception unused) {
            return new ResponseFrame[0];
        }
    }
}
