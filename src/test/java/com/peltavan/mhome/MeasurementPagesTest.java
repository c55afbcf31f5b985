/*
 * Runs each measurement page against simulated Bluetooth devices. A test logs in as the demo
 * family, waits for MQTT, subscribes to the user-data topics and opens the device's page from the
 * grid for one member. Where there is a connection, it uses a shadowed GATT with FFF1 and FFF2
 * characteristics and feeds readings as FFF1 notifications. It checks the values shown, the bytes
 * written to FFF2, the BIO_DATA messages published over MQTT, and the lines appended to the
 * instdata.jsonl state file. The scale differs: its readings come only from advertisements passed
 * to scan.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static com.peltavan.mhome.BleTestDevices.bytes;
import static com.peltavan.mhome.BleTestDevices.characteristic;
import static com.peltavan.mhome.BleTestDevices.connect;
import static com.peltavan.mhome.BleTestDevices.scan;
import static com.peltavan.mhome.BleTestDevices.services;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The measurement pages, each opened from the grid for its device, played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementPagesTest extends AppTestBase {
    /**
     * The bytes each page must write to FFF2 when a measurement is started or a result is saved.
     */
    static final byte[] START = bytes(0xFD, 0xFD, 0xFA, 0x05, 0x0D, 0x0A);  // "开始新测试命令", also the BP's CMD_1

    /**
     * Lines collected by listen(); they are copied before each search, so lines arriving meanwhile
     * do not disturb the stream.
     */
    private List<String> received;

    /** Logged in as the demo family, listening on the broker; the device's page opened from the grid for a member. */
    private MDDevice open(ScanResult advert, String member) throws Exception {
        // The MQTT connection and the subscription come before the page opens, so nothing the page
        // publishes is missed.
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        received = listen("peltavan/USER_DATA/#");
        MDDevice device = openFromGrid(tabbar, advert);
        chooseMember(member);
        return device;
    }

    private static View page(int id) {
        return QSYS.mCurrentShowFragment.getView().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) page(id)).getText().toString().trim();
    }

    /** The BIO_DATA published for the member, as another phone of the family receives it. */
    private JSONObject bioData(MDDevice device, String member, String type) throws Exception {
        // Each received line is the topic, a space, then the JSON payload, hence the trailing
        // space in the prefix; the topic holds the member's MDID, the data type and the device
        // MAC.
        String topic = String.format("peltavan/USER_DATA/%d/%s/%s/BIO_DATA ", member(member).MDID, type, device.getMACAddr());
        waitFor("BIO_DATA on " + topic, () -> new ArrayList<>(received).stream().anyMatch(l -> l.startsWith(topic)));
        String line = new ArrayList<>(received).stream().filter(l -> l.startsWith(topic)).findFirst().get();
        return new JSONObject(line.substring(topic.length()));
    }

    /** The instant data (INSTDATAUPLOAD) the stand-in server received after the given count of lines. */
    private static void waitForInstantData(int before, String... parts) {
        // Only lines after index before count, so data posted earlier in the same file cannot
        // satisfy the wait; a line matches when it contains every part.
        waitFor("instant data " + String.join(", ", parts), () -> stateLines("instdata.jsonl").stream().skip(before)
                .anyMatch(l -> List.of(parts).stream().allMatch(l::contains)));
    }

    @Test
    public void bloodPressureIsMeasuredShownAndSaved() throws Exception {
        // The advert name selects the blood-pressure page, which the app tracks as page index 6.
        MDDevice bp = open(advert("C0:70:00:00:00:01", "Bluetooth BP-1", null, -50), "宝宝");
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentBloodP);
        assertEquals(6, QSYS.mCurrentShowFragmentIndex);
        BluetoothGatt gatt = connect(bp, services("FFF1", "FFF2"));

        page(R.id.btn_test).performClick();  // 开始测量: CMD_1 written to FFF2
        // The write is polled rather than asserted at once, as the BP page may send it after the
        // click has returned.
        waitFor("the start command", () -> Arrays.equals(START, shadowOf(gatt).getLatestWrittenBytes()));
        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFB, 0x00, 150));  // cuff pressure
        // The cuff pressure byte, 150, goes straight into the progress bar.
        assertEquals(150, ((ProgressBar) page(R.id.Runing_ProgressBar)).getProgress());
        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFC, 128, 82, 70));  // result
        assertEquals("128", text(R.id.value_ssy));
        assertEquals("82", text(R.id.value_szy));
        assertEquals("70", text(R.id.value_hr));
        assertEquals("数据已保存", ShadowToast.getTextOfLatestToast());
        JSONObject saved = bioData(bp, "宝宝", "BLOODP");
        assertEquals(128, saved.getInt("BLOODP_HIGH_VALUE"));
        assertEquals(82, saved.getInt("BLOODP_LOW_VALUE"));
        assertEquals(70, saved.getInt("HEART_RATE"));

        page(R.id.btn_test).performClick();
        // An error frame shows its text under the exceptions view and clears the systolic value
        // back to "---".
        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFD, 3));  // error 3
        assertTrue(text(R.id.tv_exceptions), text(R.id.tv_exceptions).contains("充气时间过长"));
        assertEquals("---", text(R.id.value_ssy));
    }

    @Test
    public void bloodPressureStartLeavesTheScreenLive() throws Exception {
        MDDevice bp = open(advert("C0:70:14:00:00:01", "Bluetooth BP-1401", null, -50), "宝宝");
        BluetoothGatt gatt = connect(bp, services("FFF1", "FFF2"));
        // The click must return within one second, so sending the start command cannot hold the
        // main thread.
        long start = System.nanoTime();
        page(R.id.btn_test).performClick();
        assertTrue("the screen froze on 开始测量", System.nanoTime() - start < 1_000_000_000L);
        waitFor("the start command", () -> Arrays.equals(START, shadowOf(gatt).getLatestWrittenBytes()));
    }

    /** 保存结果 asks the meter for a new test; once its next reading comes, the 10 s timeout sends no more start commands. */
    private static void noStartCommandAfterTheNextReading(BluetoothGatt gatt, String logTag, byte[] reading) {
        // The save click writes START at once; FFF2 is then set to a single 0 byte, so any later
        // START write would overwrite it and fail the check after the timeout log line.
        page(R.id.btn_test).performClick();
        assertArrayEquals(START, shadowOf(gatt).getLatestWrittenBytes());
        BleTestDevices.notify(gatt, "FFF1", reading);
        characteristic(gatt, "FFF2").setValue(bytes(0));  // a start command sent again would be written here
        waitFor("the 10 s timeout", () -> ShadowLog.getLogsForTag(logTag).stream().anyMatch(l -> l.msg.equals("TimerTimeout Run()")));
        assertArrayEquals("the start command was sent again", bytes(0), characteristic(gatt, "FFF2").getValue());
        back();
    }

    @Test
    public void bloodSugarStartCommandEndsWithTheNextReading() throws Exception {
        MDDevice bgm = open(advert("C0:70:14:00:00:02", "BGM-1402", null, -50), "妈妈");
        BluetoothGatt gatt = connect(bgm, services("FFF1", "FFF2"));
        // A first reading arrives before the helper saves, and a different one after.
        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFC, 0x02, 0x3A));
        noStartCommandAfterTheNextReading(gatt, "FragmentBloodS", bytes(0xFD, 0xFD, 0xFC, 0x02, 0x62));
    }

    @Test
    public void bodyTemperatureStartCommandEndsWithTheNextReading() throws Exception {
        MDDevice thermo = open(advert("C0:70:14:00:00:03", "THERMO-1403", null, -50), "爸爸");
        BluetoothGatt gatt = connect(thermo, services("FFF1", "FFF2"));
        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFC, 0x0E, 0x7A));
        noStartCommandAfterTheNextReading(gatt, "FragmentBodyTemp", bytes(0xFD, 0xFD, 0xFC, 0x0E, 0x66));
    }

    @Test
    public void bloodSugarIsShownAndSavedWithTheMealStatus() throws Exception {
        MDDevice bgm = open(advert("C0:70:00:00:00:02", "BGM-1", null, -50), "妈妈");
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentBloodS);
        assertEquals(11, QSYS.mCurrentShowFragmentIndex);
        BluetoothGatt gatt = connect(bgm, services("FFF1", "FFF2"));

        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFC, 0x02, 0x3A));  // 5.70
        assertEquals("5.70", text(R.id.value_bloods));
        // The after-meal choice before saving is published as REPAST_STATUS 2, and saving also
        // asks the meter for a new test.
        page(R.id.rb_after_repast).performClick();
        page(R.id.btn_test).performClick();  // 保存结果
        JSONObject saved = bioData(bgm, "妈妈", "BLOODS");
        assertEquals(5.70, saved.getDouble("BLOODS_VALUE"), 0.001);
        assertEquals(2, saved.getInt("REPAST_STATUS"));
        assertArrayEquals(START, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void bodyTemperatureIsShownPostedOnceStableAndSaved() throws Exception {
        MDDevice thermo = open(advert("C0:70:00:00:00:03", "THERMO-1", null, -50), "爸爸");
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentBodyTemp);
        assertEquals(10, QSYS.mCurrentShowFragmentIndex);
        BluetoothGatt gatt = connect(thermo, services("FFF1", "FFF2"));
        // The count taken here lets waitForInstantData ignore lines from before this reading; the
        // thermometer reports as source_device 7.
        int before = stateLines("instdata.jsonl").size();

        BleTestDevices.notify(gatt, "FFF1", bytes(0xFD, 0xFD, 0xFC, 0x0E, 0x7A));  // 37.06
        assertEquals("37.06", text(R.id.value_bodytemp));
        waitForInstantData(before, "\"bodytemp\": \"37.06\"", "\"user_id\": \"" + member("爸爸").MDID + "\"", "\"source_device\": \"7\"");
        page(R.id.btn_test).performClick();
        assertEquals(37.06, bioData(thermo, "爸爸", "TEMP").getDouble("BODY_TEMP"), 0.001);
        assertArrayEquals(START, shadowOf(gatt).getLatestWrittenBytes());
        back();  // left open, the page would post the stable reading again every few seconds
    }

    @Test
    public void weightComesFromTheScalesAdvertsWithBmiFromTheHeight() throws Exception {
        // BMI comes from the member's height, 1.60 m: 55.2 / 2.56 = 21.56 shows as 21, and later
        // 57.6 / 2.56 = 22.5 shows as 22, so the value is cut off, not rounded.
        MDDevice scale = open(advert("C0:70:00:00:00:04", null, DevicesTest.scaleData(5520, 1500), -60), "妈妈");
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentWeight);
        assertEquals(7, QSYS.mCurrentShowFragmentIndex);
        assertEquals("55.20", text(R.id.value_weight));
        assertEquals("21", text(R.id.value_bmi));  // 55.2 / 1.60²

        // A new advert from the same address updates the open page without reopening it.
        scan(advert("C0:70:00:00:00:04", null, DevicesTest.scaleData(5760, 2000), -60));
        assertEquals("57.60", text(R.id.value_weight));
        assertEquals("13.00", text(R.id.value_fat));
        assertEquals("22", text(R.id.value_bmi));
        int before = stateLines("instdata.jsonl").size();
        page(R.id.btn_test).performClick();
        JSONObject saved = bioData(scale, "妈妈", "WEIGHT");
        assertEquals(57.6, saved.getDouble("WEIGHT_VALUE"), 0.001);
        assertEquals(13.0, saved.getDouble("FAT_VALUE"), 0.001);
        assertEquals(22, saved.getInt("BMI_VALUE"));
        assertTrue(ShadowToast.showedToast("数据已保存"));
        // The scale's instant data reports as source_device 5.
        waitForInstantData(before, "57.60", "\"user_id\": \"" + member("妈妈").MDID + "\"", "\"source_device\": \"5\"");
    }
}
