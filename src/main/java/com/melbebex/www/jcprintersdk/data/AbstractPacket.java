/*
 * Base of the link's packets, which can be parsed from a byte array or a stream and turned back
 * into bytes or written to a stream.
 */
package com.melbebex.www.jcprintersdk.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A packet of the printer link: read from bytes or a stream, written as bytes or to a stream.
 */
public abstract class AbstractPacket {

    /** Fills this packet from the buffer; returns the position past it, or 0 when none was found. */
    public abstract int read(byte[] byteBuffer);

    /**
     * The stream form of read; it throws when reading the stream fails.
     */
    public abstract int read(InputStream src) throws IOException;

    public abstract byte[] toBytes();

    public abstract byte[] write();

    public abstract void write(OutputStream src) throws IOException;
}
