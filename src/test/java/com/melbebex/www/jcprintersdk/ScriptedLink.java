/*
 * Fakes a device link for single exchanges: each write on out takes the next scripted reply and
 * appends it to a pending buffer, and in reads that buffer byte by byte. Reads never block and
 * give -1 as soon as pending is empty. writes counts every write call, so tests can check how
 * often the code under test asked.
 */
package com.melbebex.www.jcprintersdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/** A stream pair whose far end answers the n-th write with the n-th scripted reply (nothing once they run out). */
public class ScriptedLink {

    /**
     * Counts write calls, not bytes; a single-byte write also goes through the array write and so
     * takes a reply of its own.
     */
    public int writes;
    private final LinkedList<byte[]> replies = new LinkedList<>();
    private byte[] pending = new byte[0];

    public ScriptedLink(byte[]... replies) {
        this.replies.addAll(Arrays.asList(replies));
    }

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Locks the outer object, the same lock the reader takes, so a write and a concurrent
            // read see one consistent pending buffer.
            synchronized (ScriptedLink.this) {
                writes++;
                // Once the replies run out a write still counts but adds nothing, so a resend
                // after silence shows only in writes.
                byte[] reply = replies.isEmpty() ? new byte[0] : replies.removeFirst();
                pending = concat(pending, reply);
            }
        }
    };

    public final InputStream in = new InputStream() {
        @Override
        public int available() {
            synchronized (ScriptedLink.this) {
                return pending.length;
            }
        }

        @Override
        public int read() {
            synchronized (ScriptedLink.this) {
                // An empty buffer reads as end of stream instead of waiting, so a caller expecting
                // more data sees -1 at once.
                if (pending.length == 0) {
                    return -1;
                }
                int b = pending[0] & 0xFF;
                pending = Arrays.copyOfRange(pending, 1, pending.length);
                return b;
            }
        }
    };

    /**
     * Joins byte arrays in order; tests use it to deliver several frames as one reply.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
