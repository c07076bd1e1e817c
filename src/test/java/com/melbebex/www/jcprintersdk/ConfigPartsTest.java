/*
 * Checks which BasePrinterConfig JCPrinter.createConnection returns for a model code, protocol
 * version and connect mode, and which print task, info getter and info setter that config hands
 * out. Each table row is split on spaces, run through createConnection, rebuilt from the results
 * in the same order and compared as a string; mismatching rows are collected, so one failure lists
 * every wrong row. createConnection reads and writes JCPrinter's static printerModel, connectMode
 * and powerLevel, so the tests set these before each call and reset the ones they change. The last
 * test connects through the fixture and checks that the printer's ConfigBean object is the one
 * held by the config's parts.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The driver config JCPrinter picks for a model code, and the parts that config hands out (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ConfigPartsTest extends StandInFixture {

    /**
     * printerModel, version, mode -> config, print task, info getter, info setter. One code per family; the
     * versions/modes are picked so that every print task, getter and setter the configs hold is met once.
     */
    static final String[] PARTS = {
            "256 1 0 D101PrinterConfig PageSizeTaskImpl D101PrinterInfoGetter D101FirmwareUpdater",
            "257 2 0 D101PrinterConfig Width192PrintTask D101PrinterInfoGetter D101FirmwareUpdater",
            "262 0 0 D101PrinterConfig BasePageTaskImpl D101PrinterInfoGetter D101FirmwareUpdater",
            "272 1 0 ModelTwoAdapter DefaultPrintTask RfidPrinterInfoGetter LabelPrinterInfoSetter",
            "273 2 0 ModelTwoAdapter B16PageTrimmer RfidPrinterInfoGetter LabelPrinterInfoSetter",
            "274 0 0 ModelTwoAdapter StreamPrintTask RfidPrinterInfoGetter LabelPrinterInfoSetter",
            "512 1 0 DefaultPrinterConfig ClearCommandJob LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "514 2 0 DefaultPrinterConfig PixelMarginProfileB LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "1536 0 0 DefaultPrinterConfig LabelPrintTask LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "513 3 0 PrinterProductFactory LabelPrintTask PrinterInfoGetterImpl PrinterSetterImpl",
            "768 1 0 PrinterComponentFactory4 Width384PrintTask LegacyPrinterQuery PrinterSettingSetterV1",
            "769 2 0 PrinterComponentFactory4 Printer384Model LegacyPrinterQuery PrinterSettingSetterV1",
            "776 0 0 PrinterComponentFactory4 SimplePrinterTask LegacyPrinterQuery PrinterSettingSetterV1",
            "770 2 1 PrinterComponentFactory B21WiFiPrinter ProtocolV1InfoGetter FirmwareUpgradePrinterInfoSetter",
            "772 2 0 PrinterComponentFactory Printer384 ProtocolV1InfoGetter FirmwareUpgradePrinterInfoSetter",
            "774 0 1 PrinterFactorySupport B21WiFiPrinter ProtocolV1InfoGetter FirmwareUpgradePrinterInfoSetter",
            "775 2 0 VersionAwarePrinterSupport B21PrintTask PrinterInfoQuery FirmwareUpgradePrinterInfoSetter",
            "1025 0 0 DefaultPrinterConfig LabelPrintTask LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "1792 1 0 B16PrinterConfig NewB16PrintTask PrinterInfoReader FirmwareUpdater",
            "1792 0 0 B16PrinterConfig B16PrintTask PrinterInfoReader FirmwareUpdater",
            "2049 1 0 B32PrinterConfig B32PrintTask RfidPrinterInfoGetter PrinterSettingsImpl",
            "2050 2 0 B32PrinterConfig B32V3PrintTask RfidPrinterInfoGetter PrinterSettingsImpl",
            "2052 3 0 B32PrinterConfig PixelMarginProfileA RfidPrinterInfoGetter PrinterSettingsImpl",
            "2304 1 0 B3SPrinterConfig B3SPrintTask LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "2304 2 0 B3SPrinterConfig LabelPrintSettings LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "2304 0 0 B3SPrinterConfig BitmapPrintTask LegacyPrinterInfoGetter PrinterInfoSetterImpl",
            "2560 1 0 P1NewPrinterConfig P1NewPrintTask PrinterInfoGetterImpl P1PrinterInfoSetter",
            "2816 2 0 VersionAwarePrinterSupport Printer384Model PrinterInfoQuery FirmwareUpgradePrinterInfoSetter",
            "4096 3 0 VersionAwarePrinterSupport Printer384Model PrinterInfoQuery FirmwareUpgradePrinterInfoSetter",
            "4608 2 0 VersionAwarePrinterSupport Printer384Model PrinterInfoQuery FirmwareUpgradePrinterInfoSetter",
            "3584 0 0 P1PrinterConfig P1PrintTask PrinterInfoGetterImpl P1PrinterInfoSetter",
            "3584 2 0 P1PrinterConfig Printer672 PrinterInfoGetterImpl P1PrinterInfoSetter",
            "3840 1 0 PrinterComponentFactory2 DefaultPrintTask PrinterVolumeLevelQuery DefaultInfoSetter",
            "4352 2 0 PrinterComponentFactory3 PrintJob PrinterInfoGetterImpl PrinterInfoSetterImpl",
            "4864 3 0 PrinterFactory2 Width640PrintTask DefaultInfoGetter DefaultInfoSetter",
            "4864 2 0 PrinterFactory2 MarginTaskImpl DefaultInfoGetter DefaultInfoSetter",
            "4865 2 1 PrinterConfig Width640PrintTask WifiConfigQuery DefaultInfoSetter",
            "5120 2 0 DefaultPrinterConfig PixelMarginProfileB LegacyPrinterInfoGetter PrinterInfoSetterImpl",
    };

    @Test
    public void eachFamilysConfigHandsOutItsTaskGetterAndSetter() {
        // One JCPrinter serves every row, because the model code reaches createConnection through
        // the static field and not through the instance.
        JCPrinter jc = new JCPrinter(callback);
        List<String> wrong = new ArrayList<>();
        for (String row : PARTS) {
            // Fields: 0 model code, 1 version, 2 mode; the last four are compared by simple class
            // name.
            String[] f = row.split(" ");
            JCPrinter.printerModel = Integer.parseInt(f[0]);
            // The argument order is mode then version, the reverse of the row's version-then-mode
            // order.
            BasePrinterConfig c = jc.createConnection(Integer.parseInt(f[2]), Integer.parseInt(f[1]), callback);
            // The row is rebuilt in its own format, so an exact string match means every part
            // matched; a null part would make name throw NullPointerException instead of being
            // listed.
            String got = f[0] + " " + f[1] + " " + f[2] + " " + name(c) + " " + name(c.getPrintTask()) + " "
                    + name(c.getInfoGetter()) + " " + name(c.getInfoSetter());
            if (!got.equals(row)) {
                wrong.add(got);
            }
        }
        // Comparing with an empty list puts every wrong row into the failure message.
        assertEquals(Collections.emptyList(), wrong);
    }

    /**
     * printerModel, version, connectMode -> printerModel afterwards, config, powerLevel. Codes outside the switch
     * fall back by family (model >> 8 << 8) and rewrite printerModel; the 4864 family picks its config from the
     * static connectMode (the mode argument is passed opposite); an unknown family gets no config.
     */
    static final String[] FALLBACK = {
            "773 2 0 775 VersionAwarePrinterSupport 4",
            "773 1 0 771 PrinterComponentFactory4 4",
            "261 2 0 260 D101PrinterConfig 4",
            "261 1 0 256 D101PrinterConfig 4",
            "1537 0 0 512 DefaultPrinterConfig 4",
            "1030 0 0 1025 DefaultPrinterConfig 0",
            "1800 0 0 1792 B16PrinterConfig 4",
            "2060 0 0 2049 B32PrinterConfig 4",
            "2305 0 0 2304 B3SPrinterConfig 4",
            "2561 0 0 2560 P1NewPrinterConfig 4",
            "4097 0 0 4096 VersionAwarePrinterSupport 4",
            "2817 0 0 2816 VersionAwarePrinterSupport 4",
            "4609 0 0 4608 VersionAwarePrinterSupport 4",
            "3585 0 0 3584 P1PrinterConfig 4",
            "5121 0 0 5120 DefaultPrinterConfig 4",
            "3841 0 0 3840 PrinterComponentFactory2 4",
            "4353 0 0 4352 PrinterComponentFactory3 4",
            "4866 0 1 4864 PrinterConfig 4",
            "4866 0 0 4864 PrinterFactory2 4",
            "4864 0 1 4864 PrinterFactory2 4",
            "9999 0 0 9999 null 4",
    };

    @Test
    public void unknownCodesFallBackByFamilyAndRewriteTheModel() {
        // One instance again; only the statics change per row.
        JCPrinter jc = new JCPrinter(callback);
        List<String> wrong = new ArrayList<>();
        try {
            for (String row : FALLBACK) {
                String[] f = row.split(" ");
                JCPrinter.printerModel = Integer.parseInt(f[0]);
                // Set per row because createConnection reads it for the 4864 family; it is reset
                // in finally so later tests see 0.
                JCPrinter.connectMode = Integer.parseInt(f[2]);
                // Reset to 4 before each row so the last column shows only what createConnection
                // changed; the 1030 row expects it to become 0.
                JCPrinter.powerLevel = 4;
                // The mode argument is the opposite of the static connectMode, so a row passes
                // only if the config follows the static field; for example, row 4866 0 1 passes 0
                // and still expects PrinterConfig.
                BasePrinterConfig c = jc.createConnection(1 - JCPrinter.connectMode, Integer.parseInt(f[1]), callback);
                // printerModel is read back after the call because fallback rewrites it; for
                // example, 1800 >> 8 << 8 is 1792, the row's expected model, and a missing config
                // is written as null, as in the 9999 row.
                String got = f[0] + " " + f[1] + " " + f[2] + " " + JCPrinter.printerModel + " "
                        + (c == null ? "null" : name(c)) + " " + JCPrinter.powerLevel;
                if (!got.equals(row)) {
                    wrong.add(got);
                }
            }
        } finally {
            // Reset in finally so that a failing row still leaves the statics at their defaults
            // for other tests.
            JCPrinter.connectMode = 0;
            JCPrinter.powerLevel = 4;
        }
        assertEquals(Collections.emptyList(), wrong);
    }

    /** From version 4 the model code is not asked: the connect builds ProtocolV4PrinterConfig and pushes the printer's config to its parts. */
    @Test
    public void version4AndUpGetLegacyConnectionWithThePrintersConfig() throws Exception {
        // Versions 4 and 5 both take the ProtocolV4PrinterConfig path; only the print task class
        // differs between them.
        for (int version = 4; version <= 5; version++) {
            // connectWifi comes from StandInFixture and returns 0 on a successful connect; 9999 is
            // a code that neither table maps.
            assertEquals(0, connectWifi(9999, version));
            BasePrinterConfig c = printer.printerDriver;
            assertEquals(ProtocolV4PrinterConfig.class, c.getClass());
            // For version 5 the cast on the next line needs PrintTaskDefault to be a
            // ProtocolV4PrinterTask, otherwise it throws ClassCastException.
            assertEquals(version == 4 ? ProtocolV4PrinterTask.class : PrintTaskDefault.class, c.getPrintTask().getClass());
            ConfigBean config = printer.configBean;
            assertNotNull(config);
            // assertSame requires the very same ConfigBean object in each part, so an equal copy
            // would fail.
            assertSame(config, ((ProtocolV4PrinterTask) c.getPrintTask()).config);
            assertSame(config, ((ProtocolV4InfoGetter) c.getInfoGetter()).config);
            assertSame(config, ((ConfigBasedInfoSetter) c.getInfoSetter()).config);
            // Ends this connection before the next loop pass connects again.
            closeAll();
        }
        // Below version 4 the same unknown code gets no config and the link is refused.
        assertEquals(-1, connectWifi(9999, 3));
        // A refused connect leaves no driver behind.
        assertNull(printer.printerDriver);
    }

    /**
     * Gives the simple class name only; it throws NullPointerException on null, so callers check
     * for a null config themselves, as the fallback test does.
     */
    static String name(Object o) {
        return o.getClass().getSimpleName();
    }
}
