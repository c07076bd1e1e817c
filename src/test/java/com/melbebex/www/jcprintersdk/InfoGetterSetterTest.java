/*
 * Runs, for each model/protocol pair in MODELS, a fresh device over TCP, connects through the
 * facade, and then calls every setter and getter of the driver JCPrinter picked. Each setter
 * result is checked against the value the device now stores, and each read is checked against the
 * device's value or a fixed expected value. The helpers setting and read add the name of every
 * setting that returned 0 and every read that was not -3 to written. The final assertion then
 * requires each name to have succeeded for at least one model, so every operation is covered by
 * some family even when most families refuse it. The second test feeds WifiConfigQuery a heartbeat
 * frame ahead of the wifi reply.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInPrinter;

/**
 * The reads and settings of PrinterInfoGetter / PrinterInfoSetter, through the driver JCPrinter picks, for one
 * model of every getter and setter family: a setting that reports 0 reached the printer, one refused (-3) sent
 * nothing (no family sends a volume setting), a read gives the printer's value or -3, and a reset brings the defaults back.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoGetterSetterTest extends StandInFixture {

    /** {model, protocol}: the families of PrinterSettingsImpl, ConfigBasedInfoSetter, PrinterInfoSetterImpl, PrinterSetterImpl,
     * PrinterSettingSetterV1, FirmwareUpgradePrinterInfoSetter (+ProtocolV1InfoGetter), P1, DefaultInfoSetter,
     * FirmwareUpdater, D101FirmwareUpdater, LabelPrinterInfoSetter, WifiConfigQuery. */
    static final int[][] MODELS = {{2049, 3}, {2049, 4}, {512, 2}, {513, 2}, {768, 1}, {770, 2}, {775, 3},
            {3584, 3}, {3840, 3}, {4864, 3}, {4865, 3}, {1792, 3}, {256, 3}, {272, 3}};

    /**
     * Names that succeeded for any model. Because it is a set, a name counts once however many
     * models pass it, and it is never cleared between models.
     */
    final Set<String> written = new HashSet<>();
    OutputStream out;
    InputStream in;
    /**
     * The "model/protocol" label put in front of every assertion message, so a failure names the
     * pair it came from.
     */
    String model;

    /**
     * Single-byte form: wraps value and before in one-byte arrays. For example, density 2 with
     * before 3 expects the device to hold {2} on success and still {3} after a refusal.
     */
    void setting(String name, int result, int key, int value, int before) {
        setting(name, result, key, new byte[]{(byte) value}, new byte[]{(byte) before});
    }

    /**
     * A result of 0 means the setter sent the value, so the device must now hold it. Any other
     * result must be exactly -3, and the device must still hold before. With a null before,
     * assertArrayEquals passes only if the key was never set at all.
     */
    void setting(String name, int result, int key, byte[] value, byte[] before) {
        String at = model + " " + name;
        if (result == 0) {
            written.add(name);
            assertArrayEquals(at, value, device.getSetting(key));
        } else {
            assertEquals(at, -3, result);
            assertArrayEquals(at, before, device.getSetting(key));
        }
    }

    void read(String name, Object value, Object expected) {
        // A result of -3, as an int or as the string "-3", counts as unsupported and is skipped.
        // Anything else must equal expected and is recorded as "read " plus the name.
        if (!value.equals(-3) && !value.equals("-3")) {
            written.add("read " + name);
            assertEquals(model + " read " + name, expected, value);
        }
    }

    @Test
    public void everyFamilyWritesReadsAndResets() throws Exception {
        for (int[] m : MODELS) {
            model = m[0] + "/" + m[1];
            // printerInfo is static, so each model gets a new one rather than the previous model's
            // values.
            JCPrinter.printerInfo = new com.melbebex.www.jcprintersdk.bean.PrinterInfo();
            device = new StandInPrinter(m[0], m[1]);
            device.config.put(9, new byte[]{0, 0, 0, 0x07});
            device.config.put(5, new byte[]{0x01});
            device.config.put(24, new byte[]{2, 0, 0, 0, 0, 1, 0x02, 0, 0, 0});
            // startTcp(0) returns the port the device then serves on, which is passed on to
            // applySetting.
            int port = device.startTcp(0);
            newFacade();
            assertEquals(model, 0, facade.applySetting("127.0.0.1", port));
            PrinterInfoGetter getter = printer.printerDriver.getInfoGetter();
            PrinterInfoSetter setter = printer.printerDriver.getInfoSetter();
            out = printer.getOutputStream();
            in = printer.getInputStream();
            // The versions come from the connected printer and go to the setters that take them
            // (density, label type) and to the RFID read.
            String hw = printer.getHardwareVersion();
            String sw = printer.getSoftwareVersion();

            // Each before value is what the device holds when nothing has been set, such as
            // density 3 or speed 2. Each setting uses a different value, so a success is visible
            // on the device.
            setting("density", setter.setPrinterDensity(hw, 2, out, in, callback), PrinterConstants.KEY_DENSITY, 2, 3);
            setting("speed", setter.setPrinterSpeed(3, out, in, callback), PrinterConstants.KEY_SPEED, 3, 2);
            setting("label", setter.setLabelType(2, sw, out, in, callback), PrinterConstants.KEY_LABEL_TYPE, 2, 1);
            setting("language", setter.setPrinterLanguage(2, out, in, callback), PrinterConstants.KEY_LANGUAGE, 2, 1);
            setting("shutdown", setter.setPrinterAutoShutDownTime(3, out, in, callback), PrinterConstants.KEY_AUTO_SHUTDOWN, 3, 2);
            setting("device voice", setter.setDeviceVoice(0, out, in), PrinterConstants.KEY_DEVICE_VOICE, 0, 1);
            setting("bluetooth voice", setter.setBluetoothVoice(0, out, in), PrinterConstants.KEY_BLUETOOTH_VOICE, 0, 1);

            // The device holds nothing under these keys until they are set, so a refusal is
            // checked with a null before.
            setting("calibration", setter.setPositioningCalibration(5, out, in, callback), PrinterConstants.KEY_POSITIONING_CALIBRATION, new byte[]{5}, null);
            setting("material", setter.setLabelMaterial(2, out, in, callback), PrinterConstants.KEY_LABEL_MATERIAL, new byte[]{2}, null);
            setting("time", setter.setPrinterTime(new int[]{24, 5, 6, 7, 8, 9}, out, in), PrinterConstants.KEY_PRINTER_TIME, new byte[]{24, 5, 6, 7, 8, 9}, null);
            setting("key", setter.setKeyFunction(1, 2, out, in), PrinterConstants.KEY_KEY_FUNCTION, new byte[]{1, 2}, null);

            // Expected values are read back from the device itself, so each read passes whether or
            // not the matching setter succeeded above.
            read("density", getter.getPrinterDensity(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_DENSITY)[0]);
            read("speed", getter.getPrinterSpeed(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_SPEED)[0]);
            read("label", getter.getLabelType(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_LABEL_TYPE)[0]);
            read("language", getter.getPrinterLanguage(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_LANGUAGE)[0]);
            read("shutdown", getter.getAutoShutDownTime(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_AUTO_SHUTDOWN)[0]);
            read("device voice", getter.getDeviceVoice(out, in), (int) device.getSetting(PrinterConstants.KEY_DEVICE_VOICE)[0]);
            read("bluetooth voice", getter.getBluetoothVoice(out, in), (int) device.getSetting(PrinterConstants.KEY_BLUETOOTH_VOICE)[0]);
            read("volume", getter.getVolumeLevel(out, in, callback), (int) device.getSetting(PrinterConstants.KEY_VOLUME_LEVEL)[0]);
            read("battery", getter.getPrinterElectricity(out, in, callback), 4);
            // Reading the battery must leave the heartbeat enabled afterwards.
            assertTrue(model + " heartbeat on after the battery read", HeartbeatManager.getInstance().isEnabled());
            read("area", getter.getAreaCode(out, in, callback), 1);
            read("anti", getter.getAntiCounterfeiKey(out, in), "0A0B0C0D");
            read("mac", getter.getPrinterBluetoothAddress(out, in, callback), "11:22:33:44:55:66");
            read("software", getter.getPrinterSoftWareVersion(out, in, callback), "4.05");
            read("hardware", getter.getPrinterHardWareVersion(out, in, callback), "4.01");
            String sn = getter.getPrinterSn(out, in, callback);
            // Families return the serial in different forms, so any of the three accepted values
            // passes, -3 included.
            assertTrue(model + " sn " + sn, Arrays.asList("SI0001", "534930303031", "-3").contains(sn));
            read("wifi", getter.getWifiConfig(out, in, callback), "none");
            HashMap<String, Object> times = getter.getPrinterRfidSuccessTimes(out, in, callback);
            read("rfid reads", times.get("RfidReadTotalNumber"), 10);
            read("rfid successes", times.get("RfidReadSuccessNumber"), 9);
            List<HashMap<String, Object>> rfid = getter.getPrinterRfidParameters(out, in, callback, hw);
            // An empty UUID is mapped to -3 so it counts as unsupported. Only the first entry is
            // checked, so the list must not be empty.
            read("rfid uuid", rfid.get(0).get("RfidUuid").equals("") ? -3 : rfid.get(0).get("RfidUuid"), "04A1B2C3");

            // On refusal, the device keeps its four-byte anti key: the same bytes the anti read
            // above expects as "0A0B0C0D".
            setting("anti", setter.setAntiLevel(2, out, in, callback), PrinterConstants.KEY_ANTI, new byte[]{2}, new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
            // A reset counts only if it is supported. Density is then back to 3 on the device and
            // through the getter, replacing the 2 written above.
            if (setter.setPrinterReset(out, in, callback) == 0) {
                written.add("reset");
                assertEquals(model, 3, device.getSetting(PrinterConstants.KEY_DENSITY)[0]);
                read("density after reset", getter.getPrinterDensity(out, in, callback), 3);
            }
            // Closes the links and clears events before the next model. written keeps growing
            // across models.
            closeAll();
            events.clear();
        }
        // Every name must have succeeded for at least one model; a name missing here means no
        // family covered that operation.
        assertEquals(new HashSet<>(Arrays.asList("density", "speed", "label", "language", "shutdown", "device voice",
                "bluetooth voice", "calibration", "material", "time", "key", "anti", "reset", "read density", "read speed", "read label", "read language",
                "read shutdown", "read device voice", "read bluetooth voice", "read volume", "read battery", "read area",
                "read anti", "read mac", "read software", "read hardware", "read wifi", "read rfid reads",
                "read rfid successes", "read rfid uuid", "read density after reset")), written);
    }

    @Test
    public void wifiNetworkReadAfterAnotherFrame() {
        byte[] heartbeat = PrinterConstants.frame(PrinterConstants.CMD_HEARTBEAT, 0, 3, 0);
        byte[] wifi = PrinterConstants.frame(PrinterConstants.CMD_GET_BASE + PrinterConstants.KEY_WIFI_CONFIG, 'H', 'o', 'm', 'e', 'N', 'e', 't');
        // Both frames come as one scripted reply, so the query sees them back to back in a single
        // read.
        ScriptedLink link = new ScriptedLink(ScriptedLink.concat(heartbeat, wifi));
        assertEquals("HomeNet", new WifiConfigQuery().getWifiConfig(link.out, link.in, callback));
    }
}
