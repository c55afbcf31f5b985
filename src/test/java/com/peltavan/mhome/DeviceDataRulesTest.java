/*
 * Checks how MDDevice.analyseDeviceData reads raw notification bytes against the FORMAT of a
 * type's FFF1 characteristic. device() replaces the shared QSYS.DeviceTypeSupportedMap with one
 * type, so it must run before any parse in each test. The bytes are then fed in, and the test
 * checks three things: what reaches the page callback, the device's named fields, and deviceData.
 * The callback records each field as "name=value" in handedOn, and a CODE field is recorded by its
 * description text instead.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of MDDevice.analyseDeviceData, the parser every device page rests on (FORMAT of SYS_CONFIG). */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataRulesTest {
    /**
     * The full 128-bit UUID form of FFF1, the characteristic the FORMAT is attached to.
     */
    private static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Holds the fields in the order the parser hands them on. JUnit builds a new instance for each
     * test, so every test starts with an empty list.
     */
    private final List<String> handedOn = new ArrayList<>();

    /**
     * LEN is a double, so the JSON carries lengths such as 1.0. extra is spliced in raw and must
     * begin with a comma. Every field gets the DESC "d".
     */
    private static String field(String name, String type, double len, String extra) {
        return "{\"NAME\": \"" + name + "\", \"TYPE\": \"" + type + "\", \"LEN\": " + len + ", \"DESC\": \"d\"" + extra + "}";
    }

    /** A device of a type whose characteristic FFF1 has the given FORMAT, with a page listening. */
    private MDDevice device(String format) throws Exception {
        QSYS.DeviceTypeSupportedMap = new JSONObject().put("DEVICETYPE_DEF_T", new JSONObject("{\"TYPE_ID\": \"9\", "
                + "\"TNAME_LOCALE\": \"t\", \"NAME_ON_UI\": 0, \"PERFORMUI\": \"ToT\", \"IOT_DATA_TYPE\": \"T\", "
                + "\"BLE_CHRACTER_SET\": {\"FFF1\": {\"NOTIFY1\": 1, \"FORMAT\": " + format + "}}}"));
        MDDevice device = new MDDevice();
        // The config name must match the key put into the map above, or the device gets no FORMAT.
        device.initwithConfigName("DEVICETYPE_DEF_T", "C0:50:00:00:00:01", 0);
        device.connectToDevice(new MDBLECallback() {
            @Override
            public void didReceiveData(String name, byte[] value, String desc) {
                // Numbers arrive as their decimal text: the byte 72 must reach here as the bytes
                // of "72".
                handedOn.add(name + "=" + (name.equals("CODE") ? desc : new String(value)));
            }
        });
        return device;
    }

    @Test
    public void prefixKeysFindEachPackageOfANotification() throws Exception {
        // Each package is found by its two-byte prefix key, and field offsets count from that
        // package's start. The 0x55 between the packages starts no package and is passed over.
        // BODY_TEMP is little-endian: 0x6E + 0x0E·256 = 110 + 3584 = 3694.
        MDDevice device = device("{\"AA01\": {\"LEN\": 3, \"FIELDS\": {\"2\": " + field("HEART_RATE", "UINT8_T", 1, "") + "}},"
                + " \"AA02\": {\"LEN\": 4, \"FIELDS\": {\"2\": " + field("BODY_TEMP", "UINT16_T", 2, ", \"L_ENDIAN\": 1") + "}}}");
        device.analyseDeviceData(FFF1, bytes(0xAA, 0x01, 72, 0x55, 0xAA, 0x02, 0x6E, 0x0E));
        assertEquals(List.of("HEART_RATE=72", "BODY_TEMP=3694"), handedOn);
        assertEquals(72, device.HEART_RATE);
        assertEquals(3694, device.BODY_TEMP);
        assertEquals(3694, device.deviceData.get("BODY_TEMP"));
    }

    @Test
    public void signedCodedAndTextFields() throws Exception {
        // The "*" key matches any notification. Offsets are 0, 1 (two bytes), 3 and 4 (two bytes),
        // for six bytes in all.
        MDDevice device = device("{\"*\": {\"LEN\": 6, \"FIELDS\": {"
                + "\"0\": " + field("T8", "INT8_T", 1, "") + ", \"1\": " + field("T16", "INT16_T", 2, "") + ", "
                + "\"3\": " + field("CODE", "BYTES", 1, ", \"CODE_DESC\": {\"3\": \"充气时间过长\"}") + ", "
                + "\"4\": " + field("NAME", "STRING", 2, "") + "}}}");
        // T8 is 0xF6, which as a signed byte is -10. T16 is big-endian 0xFF38 = 65336 - 65536 =
        // -200. CODE 3 is replaced by its CODE_DESC text. The zero byte in NAME does not appear in
        // its text.
        device.analyseDeviceData(FFF1, bytes(0xF6, 0xFF, 0x38, 3, 0, 'A'));
        assertEquals(List.of("T8=-10", "T16=-200", "CODE=充气时间过长", "NAME=A"), handedOn);
        // deviceData keeps the description, not the code 3.
        assertEquals("充气时间过长", device.deviceData.get("CODE"));
    }

    @Test
    public void formatsThatCannotBeReadHandOnNothing() throws Exception {
        // A format that mixes "*" with a prefix key such as "AA" gives nothing.
        device("{\"*\": {\"LEN\": 1, \"FIELDS\": {\"0\": " + field("A", "UINT8_T", 1, "") + "}},"
                + " \"AA\": {\"LEN\": 1, \"FIELDS\": {\"0\": " + field("B", "UINT8_T", 1, "") + "}}}")
                .analyseDeviceData(FFF1, bytes(0xAA));
        // A field with no DESC gives nothing.
        device("{\"*\": {\"LEN\": 1, \"FIELDS\": {\"0\": {\"NAME\": \"A\", \"TYPE\": \"UINT8_T\", \"LEN\": 1}}}}")
                .analyseDeviceData(FFF1, bytes(0xAA));
        // A characteristic that is not in BLE_CHRACTER_SET, here FFF9, gives nothing.
        device("{\"*\": {\"LEN\": 1, \"FIELDS\": {\"0\": " + field("A", "UINT8_T", 1, "") + "}}}")
                .analyseDeviceData("0000fff9-0000-1000-8000-00805f9b34fb", bytes(0xAA));
        assertTrue(handedOn.toString(), handedOn.isEmpty());
    }

    @Test
    public void multiByteFieldsWithALowByteOf0x80OrMore() throws Exception {
        // Each field's low byte is 0x80 or more. If that byte were sign-extended, 0x01 0x90 would
        // read 256 - 112 = 144 instead of 400. DOWN is 0xFE90 = 65168 - 65536 = -368, and the
        // INTEGER 0x00C8 is 200.
        MDDevice device = device("{\"*\": {\"LEN\": 6, \"FIELDS\": {"
                + "\"0\": " + field("UP", "INT16_T", 2, "") + ", \"2\": " + field("DOWN", "INT16_T", 2, "") + ", "
                + "\"4\": " + field("HEART_RATE", "INTEGER", 2, "") + "}}}");
        device.analyseDeviceData(FFF1, bytes(0x01, 0x90, 0xFE, 0x90, 0x00, 0xC8));
        assertEquals(List.of("UP=400", "DOWN=-368", "HEART_RATE=200"), handedOn);
        assertEquals(200, device.HEART_RATE);
    }
}
