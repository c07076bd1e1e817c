/*
 * Checks how ByteResolveUtil reads the printer status frame and the config frame that a connect
 * consumes. Status fields are read at fixed offsets from the found frame head as unsigned
 * big-endian values. Config items are read as key, length and value, and a cut-short config frame
 * gives null. The last part connects to a StandInPrinter whose config item is too short and
 * expects the connect to be refused.
 */
package com.melbebex.www.jcprintersdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.ScriptedLink;
import com.melbebex.www.jcprintersdk.StandInFixture;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInPrinter;

/** The status and config frames that JCPrinter's connect reads (layout in ByteResolveUtil); a broken config refuses the link. */
@RunWith(RobolectricTestRunner.class)
public class ByteResolveUtilTest extends StandInFixture {

    @Test
    public void statusFieldsAreReadAtTheirOffsetsUnsigned() {
        // Two leading bytes shift the head to index 2, so every field is read relative to the
        // found offset, not from 0.
        byte[] status = ScriptedLink.concat(new byte[]{0x55, 0x00},
                PrinterConstants.frame(PrinterConstants.CMD_PRINTER_STATUS, 0x81, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x89, 0x0A, 0x0B, 0, 0));
        int at = DataResloveUtil.getByteIndexOf(status, PrinterConstants.head(PrinterConstants.CMD_PRINTER_STATUS));
        assertEquals(2, at);
        // 0x81 0x02 reads as 0x8102, positive, so the high bit is not taken as a sign; the
        // one-byte 0x89 likewise stays 0x89.
        assertEquals(0x8102, ByteResolveUtil.resloveSingleColorMaxCacheSize(status, at));
        assertEquals(0x0304, ByteResolveUtil.reslovePacketSize(status, at));
        assertEquals(0x0506, ByteResolveUtil.resloveDoubleColorMaxCacheSize(status, at));
        assertEquals(0x0708, ByteResolveUtil.resloveSendPacketLength(status, at));
        assertEquals(0x89, ByteResolveUtil.reslovePacketInterval(status, at));
        assertEquals(0x0A, ByteResolveUtil.resloveSupportColor(status, at));
        assertEquals(0x0B, ByteResolveUtil.resloveProtocolVersion(status, at));
    }

    @Test
    public void configItemsAreReadAndACutShortFrameOrItemRefusesTheLink() throws Exception {
        // Items as key, length, value: key 4 with two bytes 0x81 0x2C, key 12 with one byte 8, key
        // 26 with one byte 0x03.
        byte[] config = PrinterConstants.frame(PrinterConstants.CMD_PRINTER_CONFIG, 4, 2, 0x81, 0x2C, 12, 1, 8, 26, 1, 0x03);
        ConfigBean bean = ByteResolveUtil.reslovePrinterConfig(config, 0);
        assertEquals(0x812C, bean.printerDpi);
        assertEquals(8, bean.cutHeight);
        int[] colours = {1, 0, 0};
        // With the one-byte value 0x03, slot 1 is turned on and slot 0 stays on, so {1, 0, 0}
        // becomes {1, 1, 0}.
        ByteResolveUtil.resloveConfigColor(bean, colours);
        assertArrayEquals(new int[]{1, 1, 0}, colours);
        // Cut to its first 8 bytes, the frame gives null rather than a partial bean.
        assertNull(ByteResolveUtil.reslovePrinterConfig(Arrays.copyOf(config, 8), 0));

        device = new StandInPrinter(2049, 4);
        // Item 4 with one byte instead of two makes the config unreadable, so applySetting gives
        // -1, only a disconnect is reported and no driver is set.
        device.config.put(4, new byte[]{0x01});
        int port = device.startTcp(0);
        newFacade();
        assertEquals(-1, facade.applySetting("127.0.0.1", port));
        assertEquals(Arrays.asList("disconnect"), events);
        assertNull(printer.printerDriver);
    }
}
