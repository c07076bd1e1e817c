/*
 * Checks that ByteUtil.convertRFIDStringToBytes turns each pair of hex digits, in either case,
 * into one byte, and that it throws NumberFormatException for a malformed string.
 */
package com.melbebex.www.jcprintersdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EPC rule that JCPrinter's commit turns into error 1543: a malformed EPC throws NumberFormatException. */
@RunWith(RobolectricTestRunner.class)
public class ByteUtilTest {

    @Test
    public void epcIsHexPairsAndAMalformedOneThrows() {
        // The pairs "0a" and "BC" become 0x0A and 0xBC, so upper and lower case digits are read
        // alike.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ByteUtil.convertRFIDStringToBytes("0aBC"));
        // "ABC" leaves a lone digit and "+1" is not two hex digits, so each must throw; reaching
        // fail means the string was accepted.
        for (String bad : new String[]{"ABC", "+1"}) {
            try {
                ByteUtil.convertRFIDStringToBytes(bad);
                fail("accepted " + bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
