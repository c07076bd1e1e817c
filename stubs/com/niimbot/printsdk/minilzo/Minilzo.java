/*
 * Stand-in for the printer maker's native miniLZO binding (com.niimbot.printsdk.minilzo.Minilzo):
 * hands on to org.anarres.lzo:lzo-core's LZO1X compressor.
 */
package com.niimbot.printsdk.minilzo;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.util.Arrays;

public class Minilzo {

    /**
     * The first len bytes of data as one LZO1X block; null when the compressor fails.
     */
    public static byte[] compress(byte[] data, int len) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[len + compressor.getCompressionOverhead(len)];
        lzo_uintp outLen = new lzo_uintp(out.length);
        if (compressor.compress(data, 0, len, out, 0, outLen) != 0) {
            return null;
        }
        return Arrays.copyOf(out, outLen.value);
    }
}
