/*
 * Builds frames on the 0x55 0x55 … 0xAA 0xAA layout: reference frames that replies are compared
 * with, and the firmware upgrade frames. The start request is a NiimbotSppPacket, while the data
 * frames answer the printer's progress frames by echoing the requested block number with a CRC32
 * or XOR check. The generate methods share the private firmwareBody and frame helpers and keep no
 * state, so they can be called in any order.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Builds the frames the SDK compares replies against, and the firmware upgrade frames.
 * <p>
 * CRC frame (13 bytes): 0x55 0x55, a 5-byte body, the body's CRC32 (4 bytes, high first), 0xAA
 * 0xAA. The printer's progress frame is one with body 0x9A, block hi, block lo, 0, 0; the XOR form
 * (10 bytes) has one XOR byte of the body instead of the CRC.
 */
public class DataGenerator {

    /** The error frame the printer sends for an error code (0x55 0x55 0xDB 0x01 code ...). */
    public static byte[] generateAbnormalResponse(int code) {
        // DataSend compares replies with this exact frame to spot error codes 1 to 8.
        return PrinterConstants.frame(PrinterConstants.CMD_ERROR, code);
    }

    /** The 13-byte CRC frame of a 5-byte body. */
    public static byte[] generateCyclicRedundancyCheck(byte[] body) {
        return frame(body, generateCyclicRedundancyCheckInstruction(body));
    }

    /** CRC32 of the bytes, 4 bytes high first. */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, bytes.length);
        // The cast keeps all 32 bits of the unsigned CRC, which come out as 4 bytes, high first.
        return ByteUtil.int2ByteArray((int) crc32.getValue());
    }

    /** CRC32 of the firmware as 8 upper-case hex digits; callers compare it ignoring case. */
    public static String generateCyclicRedundancyCheckValue(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, data.length);
        // %08X pads to 8 digits: a CRC of 0x1A2B gives "00001A2B".
        return String.format("%08X", crc32.getValue());
    }

    /** The CRC frame that tells the printer the firmware's CRC32 (8 hex digits). */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String crcHex) {
        // Parsed as a long because 8 hex digits can exceed int's range: "FFFFFFFF" becomes int -1,
        // which yields bytes FF FF FF FF.
        byte[] crc = ByteUtil.int2ByteArray((int) Long.parseLong(crcHex, 16));
        // The 5-byte body is the command followed by the CRC, matching the 13-byte CRC frame.
        return generateCyclicRedundancyCheck(new byte[]{(byte) PrinterConstants.CMD_FW_CRC_SEND, crc[0], crc[1], crc[2], crc[3]});
    }

    /**
     * The start request of an upgrade, carrying the version (or model) text. Null when there is
     * no text to send or it does not fit one frame.
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean mainControlPanel, String version) {
        // Null or empty text yields no frame.
        if (version == null || version.isEmpty()) {
            return null;
        }
        byte[] text = version.getBytes(Charset.forName("UTF-8"));
        // The text length is capped at 255 bytes, so longer text yields null instead of a frame.
        if (text.length > 255) {
            return null;
        }
        return new NiimbotSppPacket((byte) startCommand(mainControlPanel), text).toBytes();
    }

    /** The printer's answer to the start request: result 0 accepted, 1 refused. */
    public static byte[] generateUpdateFirmwareInstructionCheck(int result, boolean mainControlPanel) {
        // result is the answer the printer is expected to send back to the start request.
        return PrinterConstants.frame(startCommand(mainControlPanel), result);
    }

    /**
     * The data frame answering a progress frame: flag 0 sends the block the printer asked for,
     * flag 1 the end frame. The check is the CRC32 of command to data.
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] progressFrame, int flag, byte[] data, int size) {
        byte[] body = firmwareBody(progressFrame, flag, data, size);
        return toList(frame(body, generateCyclicRedundancyCheckInstruction(body)));
    }

    /** As generateSendInstructionWithCrc, with one XOR byte of command to data as the check. */
    public static List<Byte> generateSendInstructionWithBbc(byte[] progressFrame, int flag, byte[] data, int size) {
        byte[] body = firmwareBody(progressFrame, flag, data, size);
        return toList(frame(body, new byte[]{ByteUtil.xor(body, 0, body.length)}));
    }

    private static int startCommand(boolean mainControlPanel) {
        return mainControlPanel ? PrinterConstants.CMD_FW_START_MAIN : PrinterConstants.CMD_FW_START;
    }

    // command, block hi, block lo, length hi, length lo, data
    private static byte[] firmwareBody(byte[] progressFrame, int flag, byte[] data, int size) {
        // The block number is bytes 3 and 4 of the progress frame (after 0x55 0x55 and its
        // command); the offset is that number times the block size.
        int offset = ByteUtil.readShort(progressFrame, 3) * PrinterConstants.FW_BLOCK_SIZE;
        // A data frame carries a full block, the shorter rest of the image for the last block, or
        // 0 once the offset is past size; an end frame carries no data.
        int length = flag == 0 ? Math.max(0, Math.min(PrinterConstants.FW_BLOCK_SIZE, size - offset)) : 0;
        byte[] body = new byte[5 + length];
        if (length > 0) {
            // Copies nothing for an empty block, so data is not touched past its end.
            System.arraycopy(data, offset, body, 5, length);
        }
        body[0] = (byte) (flag == 0 ? PrinterConstants.CMD_FW_DATA : PrinterConstants.CMD_FW_DATA_END);
        // Echoes the requested block number so the printer can match the answer to its request.
        body[1] = progressFrame[3];
        body[2] = progressFrame[4];
        // The data length goes out as two bytes, high first.
        body[3] = (byte) (length >> 8);
        body[4] = (byte) length;
        return body;
    }

    // 0x55 0x55, body, check, 0xAA 0xAA
    private static byte[] frame(byte[] body, byte[] check) {
        // The frame is the body plus the check plus 4 framing bytes: a 5-byte body with a 4-byte
        // CRC gives 13.
        byte[] frame = new byte[body.length + check.length + 4];
        frame[0] = 0x55;
        frame[1] = 0x55;
        System.arraycopy(body, 0, frame, 2, body.length);
        System.arraycopy(check, 0, frame, 2 + body.length, check.length);
        frame[frame.length - 2] = (byte) 0xAA;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    private static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }
}
