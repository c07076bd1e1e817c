/*
 * Builds, encodes and parses printer packets framed as two 0x55 bytes, a command byte, a one-byte
 * data length, the data, an XOR checksum and two 0xaa bytes. readFromInputStream takes whatever
 * bytes the stream has ready and cuts them into packets by calling read(byte[], int) again and
 * again, with a fresh instance each time because one packet accepts only one frame. The raw frame
 * is cached in bytes, by fromBytes or by the first toBytes call. toBytes returns that cache, so
 * field changes made afterwards never reach the output.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NiimbotSppPacket extends AbstractPacket {

    /**
     * Set when read(byte[], int) accepts a frame; after that read returns 0, so an instance parses
     * at most one frame.
     */
    public boolean isInit = false;
    private static final byte FRAME_HEAD = (byte) 0x55;
    private static final byte FRAME_TAIL = (byte) 0xaa;

    public byte[] frameHead = new byte[]{FRAME_HEAD, FRAME_HEAD};
    public byte[] cmdWord = new byte[]{0};
    public byte[] dataLength = new byte[]{0};
    public byte[] data = new byte[1];
    public byte[] check = new byte[]{0};
    public byte[] frameTail = new byte[]{FRAME_TAIL, FRAME_TAIL};

    /**
     * Command bytes that count as replies to this packet; when it is empty, hasResponse is false.
     */
    public byte[] responseCmd = new byte[0];
    public byte[] bytes = null;

    public NiimbotSppPacket() {

    }

    public NiimbotSppPacket(byte command, byte[] data) {
        this.cmdWord[0] = command;
        this.setData(data);
    }


    /**
     * Only bytes that are already available are read, so a frame still arriving is not found by
     * read and is not returned; an IOException returns an empty array.
     */
    public static NiimbotSppPacket[] readFromInputStream(InputStream in) {
        ArrayList<NiimbotSppPacket> packets = new ArrayList<>();
        try {

            int available = in.available();
            byte[] bytes = new byte[available];
            int len = in.read(bytes);
            // read may deliver fewer bytes than available reported, so the array is trimmed and
            // the parser never scans unfilled zero bytes.
            if (len != available) {
                byte[] temp = new byte[len];
                System.arraycopy(bytes, 0, temp, 0, len);
                bytes = temp;
            }
            PrintLog.info("NiimbotSppPacket", "readFromInputStream", "read: " + ByteUtil.toHexLog(bytes));

            int offset = 0;
            NiimbotSppPacket slice = new NiimbotSppPacket();
            while (true) {
                // read 返回的是该帧结束后的绝对位置
                offset = slice.read(bytes, offset);
                // A found frame always ends past index 0, so a result of 0 means there is no
                // further complete frame from this offset.
                if (offset > 0) {
                    packets.add(slice);
                    slice = new NiimbotSppPacket();
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            return new NiimbotSppPacket[0];
        }
        return packets.toArray(new NiimbotSppPacket[0]);
    }

    /**
     * Fields are taken in order, with no checksum or tail check. A frame shorter than its length
     * byte promises makes ByteBuffer.get throw BufferUnderflowException.
     */
    public void fromBytes(byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("bytes cannot be empty");
        }
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).rewind();
        buffer.get(this.frameHead, 0, this.frameHead.length);
        buffer.get(this.cmdWord, 0, this.cmdWord.length);
        buffer.get(this.dataLength, 0, this.dataLength.length);
        this.data = new byte[ByteUtil.byteArray2Int(this.dataLength)];
        buffer.get(this.data, 0, this.data.length);
        buffer.get(this.check, 0, this.check.length);
        buffer.get(this.frameTail, 0, this.frameTail.length);
        this.bytes = bytes;
    }

    public byte getCommandWord() {
        return this.cmdWord[0];
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean hasResponse() {
        return this.responseCmd.length > 0;
    }

    public int hashCode() {
        return this.cmdWord[0];
    }

    /**
     * True when packet's command byte is listed in responseCmd; an empty responseCmd never matches.
     */
    public boolean isResponse(AbstractPacket packet) {
        if (!(packet instanceof NiimbotSppPacket)) {
            return false;
        }
        for (byte b : this.responseCmd) {
            if (b == ((NiimbotSppPacket) packet).cmdWord[0]) {
                PrintLog.info("NiimbotSppPacket", "isResponse", "true");
                return true;
            }
        }
        return false;
    }

    @Override
    public int read(byte[] byteBuffer) {
        return read(byteBuffer, 0);
    }

    /**
     * Scans from offset for 0x55 0x55, then checks the checksum and the tail. For example, in 55
     * 55 01 01 02 02 aa aa the checksum is 0x01^0x01^0x02 = 0x02, which matches, so the method
     * returns the start index plus 8, the absolute end of the frame. It returns 0 for a bad
     * argument, for a packet that already holds a frame, or when no valid frame is found.
     */
    public int read(byte[] byteBuffer, int offset) {
        if (offset < 0 || byteBuffer == null) {
            PrintLog.error("NiimbotSppPacket", "read", "offset < 0 || byteBuffer == null");
            return 0;
        }
        if (isInit) {
            return 0;
        }

        int i = offset;
        while (i < byteBuffer.length) {
            int next = i + 1;
            try {
                if (byteBuffer[i] == FRAME_HEAD && byteBuffer[i + 1] == FRAME_HEAD) {
                    int cmd = byteBuffer[i + 2];
                    int length = byteBuffer[i + 3] & 0xFF;
                    int pos = i + 4;

                    byte checksum = (byte) (cmd ^ length);
                    for (int len = 0; len < length; len++) {
                        checksum = (byte) (byteBuffer[pos] ^ checksum);
                        pos++;
                    }
                    if (checksum == byteBuffer[pos] && byteBuffer[pos + 1] == FRAME_TAIL
                            && byteBuffer[pos + 2] == FRAME_TAIL) {
                        int packetLength = pos + 3 - i;
                        byte[] packetBytes = new byte[packetLength];
                        for (int j = 0; j < packetLength; j++) {
                            packetBytes[j] = byteBuffer[i + j];
                        }
                        this.fromBytes(packetBytes);
                        isInit = true;
                        this.cmdWord = new byte[]{(byte) cmd};
                        return i + packetLength;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // 数据不完整，继续查找下一个帧头
            }
            // A frame cut off by the end of the buffer throws ArrayIndexOutOfBoundsException,
            // which is caught above; a bad checksum or tail falls through. Either way the scan
            // resumes one byte later.
            i = next;
        }
        return 0;
    }

    @Override
    public int read(InputStream src) throws IOException {

        // Returns -2 when nothing is ready, otherwise the available() count. The chunk is parsed
        // as one frame, and a parse failure is only printed.
        int available = src.available();
        if (available == 0) {
            return -2;
        }
        byte[] res = new byte[available];
        src.read(res);
        try {
            this.fromBytes(res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res.length;

    }

    /**
     * The length byte keeps only the low 8 bits of data.length, so 300 bytes of data are announced
     * as 44.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.dataLength[0] = (byte) data.length;
    }

    @Override
    public byte[] toBytes() {

        if (this.bytes != null) {
            return this.bytes;
        }
        ByteBuffer buffer = ByteBuffer.allocate(this.frameHead.length + this.cmdWord.length + this.dataLength.length + this.data.length + this.check.length + this.frameTail.length);
        buffer.put(this.frameHead);
        buffer.put(this.cmdWord);
        buffer.put(this.dataLength);
        buffer.put(this.data);

        // Uses the same XOR rule that read checks: command, then length, then each data byte. For
        // a packet built by the constructors, check[0] is 0 here.
        this.check[0] = (byte) ((this.cmdWord[0] ^ this.check[0]) ^ this.dataLength[0]);
        for (byte b : this.data) {
            this.check[0] = (byte) (this.check[0] ^ b);
        }
        buffer.put(this.check);
        buffer.put(this.frameTail);
        this.bytes = buffer.array();
        return this.bytes;
    }

    public String toString() {
        return " command " + ByteUtil.toHexLog(this.cmdWord);
    }

    @Override
    public byte[] write() {
        return this.toBytes();
    }

    @Override
    public void write(OutputStream src) throws IOException {
        src.write(this.toBytes());
    }
}
