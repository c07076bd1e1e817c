/*
 * Checks the failure paths of DataSend and the getter and setter implementations when nothing
 * answers. A silent ScriptedLink shows the setter resending once before giving -1. A throwing
 * output stream shows a getter and the status read failing at once with no waiting. A TCP server
 * that accepts but never speaks shows applySetting refusing the connect, reporting only a
 * disconnect and leaving no driver.
 */
package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.PrinterInfoGetterImpl;
import com.melbebex.www.jcprintersdk.PrinterSetterImpl;
import com.melbebex.www.jcprintersdk.ScriptedLink;
import com.melbebex.www.jcprintersdk.StandInFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** No reply: a connect is refused; a first-commit setter or getter gives -1 (after the one resend the setter asks
 * for; at once on a broken link). Setter-to-getter read-back through each family's config: InfoGetterSetterTest. */
@RunWith(RobolectricTestRunner.class)
public class DataSendTest extends StandInFixture {

    @Test
    public void noReplyIsMinusOneAfterOneResendAndALinkFailureAtOnce() {
        ScriptedLink silent = new ScriptedLink();
        // No replies are scripted, so both the first write and the one resend go unanswered.
        assertEquals(-1, new PrinterSetterImpl(513).setPrinterSpeed(2, silent.out, silent.in, null));
        assertEquals(2, silent.writes);
        // Only write(int) is overridden; OutputStream's array writes go through it, so every write
        // throws.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("link down");
            }
        };
        long start = System.currentTimeMillis();
        assertEquals(-1, new PrinterInfoGetterImpl(513).getPrinterSpeed(broken, silent.in, null));
        assertEquals(0, DataSend.getPrinterStatusData(broken, silent.in).length);
        // The whole check must finish within 1 s, so nothing may wait for a reply after the write
        // failed.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void printerThatNeverAnswersIsRefusedAtConnect() throws Exception {
        // Backlog 1 on loopback: the connection is accepted but nothing ever reads or replies.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            newFacade();
            assertEquals(-1, facade.applySetting("127.0.0.1", silent.getLocalPort()));
            assertEquals(Arrays.asList("disconnect"), events);
            assertEquals(null, printer.printerDriver);
        } finally {
            silent.close();
        }
    }
}
