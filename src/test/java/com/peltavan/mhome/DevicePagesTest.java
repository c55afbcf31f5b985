/*
 * Runs each device page end to end. A test logs in, opens a device from the grid through an
 * advertisement, picks a family member and connects a simulated GATT with the given
 * characteristics. It then sends notifications, or sets values that the page reads on its own
 * timer. The results are checked on the page's texts and wave charts, the bytes written, the
 * toasts, MQTT messages caught by listen, and lines in instdata.jsonl. The helpers read
 * QSYS.mCurrentShowFragment, so they act on whichever page is showing when they are called.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static com.peltavan.mhome.BleTestDevices.bytes;
import static com.peltavan.mhome.BleTestDevices.characteristic;
import static com.peltavan.mhome.BleTestDevices.connect;
import static com.peltavan.mhome.BleTestDevices.freshMac;
import static com.peltavan.mhome.BleTestDevices.services;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seeker.luckychart.charts.ECGChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest extends AppTestBase {

    /**
     * Trimmed text of a view on the page now showing.
     */
    private static String text(int id) {
        return ((TextView) QSYS.mCurrentShowFragment.getView().findViewById(id)).getText().toString().trim();
    }

    /**
     * Reads the chart's private pointArray_CurIdx by reflection, which the tests treat as the
     * number of points drawn.
     */
    private static int wavePoints(int id) {
        return ReflectionHelpers.<Integer>getField(QSYS.mCurrentShowFragment.getView().findViewById(id), "pointArray_CurIdx");
    }

    /**
     * Holds the list's monitor while scanning it. Each message is matched as a topic, a space,
     * then the payload: only the text before the first space is checked against topicEnd.
     */
    private static boolean received(List<String> messages, String topicEnd, String content) {
        synchronized (messages) {
            return messages.stream().anyMatch(m -> m.split(" ")[0].endsWith(topicEnd) && m.contains(content));
        }
    }

    /**
     * True if any saved line of instdata.jsonl contains content.
     */
    private static boolean posted(String content) {
        return stateLines("instdata.jsonl").stream().anyMatch(line -> line.contains(content));
    }

    @Test
    public void pageOfAnUnboundDeviceAsksWhoIsMeasured() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        // A "BerryMed" name opens the SpO2 page. The device is bound to no one, so a dialog asks
        // who is being measured.
        MDDevice oximeter = openFromGrid(tabbar, advert("C0:20:00:00:00:01", "BerryMed-1", null, -50));
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentSpo2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        chooseMember("妈妈");
        // The choice is kept as tempUserID and is not a binding.
        assertEquals(member("妈妈").MDID, oximeter.tempUserID);
        assertEquals("妈妈", text(R.id.device_username));
    }

    @Test
    public void heartMonitorWavesInstantDataAndFeedback() throws Exception {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        // Subscribes before the page opens so that no message is missed.
        List<String> broker = listen("peltavan/USER_DATA/#");
        MDDevice band = openFromGrid(tabbar, advert("C0:21:00:00:00:01", "MH1-21", null, -50));
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentMHeart);
        chooseMember("爸爸");
        BluetoothGatt gatt = connect(band, services("FFF1", "FFF2", "FFF3", "FFF4"));
        idle();
        // Status 1 is the connected state.
        assertEquals(1, band.getStatus());
        // FFF2's notifications are switched on, while FFF4's descriptor is written as zero.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic(gatt, "FFF2").getDescriptor(MDDevice.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        assertArrayEquals(new byte[]{0, 0}, characteristic(gatt, "FFF4").getDescriptor(MDDevice.CLIENT_CHARACTERISTIC_CONFIG).getValue());

        // Each 8-byte notification adds one point to both the ECG and the respiration chart.
        BleTestDevices.notify(gatt, "FFF2", bytes(0, 0, 8, 0, 0, 0, 8, 40));
        BleTestDevices.notify(gatt, "FFF2", bytes(0, 0, 8, 10, 0, 0, 8, 50));
        assertEquals(2, wavePoints(R.id.ecgView));
        assertEquals(2, wavePoints(R.id.respView));

        // instant data read every 5 s: HR 72, RR 16, 309.70 K, 1234 steps
        characteristic(gatt, "FFF3").setValue(bytes(0, 0, 0, 0xC0, 72, 16, 0x3C, 0x7D, 0, 0, 0x04, 0xD2));
        // Bytes 6–7 are 0x3C7D = 15485. That gives 309.70 K, and 309.70 - 273.15 = 36.55. The
        // steps 0x04D2 = 1234 come from bytes 10–11.
        waitFor("the instant data", () -> text(R.id.device_text_heartrate).equals("72"));
        assertEquals("16", text(R.id.device_text_resprate));
        assertEquals("36.55", text(R.id.device_text_bodytemp));
        waitFor("the instant data posted", () -> posted("\"heartRate\": \"72\"") && posted("\"step\": \"1234\"")
                && posted("\"source_device\": \"1\""));

        ((TextView) QSYS.mCurrentShowFragment.getView().findViewById(R.id.et_user_input)).setText("胸闷");
        // The feedback goes to /MDID/BAND/mac/USER_INPUT carrying USER_FEELING.
        QSYS.mCurrentShowFragment.getView().findViewById(R.id.btn_test).performClick();
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        waitFor("the feedback on the broker", () -> received(broker,
                String.format("/%d/BAND/C0:21:00:00:00:01/USER_INPUT", member("爸爸").MDID), "\"USER_FEELING\":\"胸闷\""));
    }

    /** A frame of the ECG patch: type, flag byte, data bytes (all with bit 7 set), then the checksum | 0x80. */
    private static byte[] frame(int type, int... data) {
        // A frame is the type, the flag byte, the data bytes and one checksum byte.
        byte[] f = new byte[data.length + 3];
        f[0] = (byte) type;
        f[1] = (byte) 0x80;
        // The sum starts with the type and the flag, then adds each stored data byte, wrapping at
        // 8 bits. For frame(0x05, 0x01, 0x6D): 0x05 + 0x80 + 0x81 + 0xED wraps to 0xF3, which is
        // the last byte.
        byte sum = (byte) (type + 0x80);
        for (int i = 0; i < data.length; i++) {
            f[i + 2] = (byte) (data[i] | 0x80);
            sum += f[i + 2];
        }
        f[f.length - 1] = (byte) (sum | 0x80);
        return f;
    }

    @Test
    public void ecgPatchFramesReachTheChartAndTheTexts() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice patch = openFromGrid(tabbar, advert("C0:22:00:00:00:01", "ECGPATCH-22", null, -50));
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentECGPATCH);
        chooseMember("爸爸");
        BluetoothGatt gatt = connect(patch, services("FFF1", "FFF2"));
        idle();
        // on connection the page sets the time and starts the ECG
        assertArrayEquals(bytes(0x0C, '0', '0', '6', '0', 0x03), shadowOf(gatt).getLatestWrittenBytes());

        java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
        // With bit 7 cleared, the data bytes form 0x016D = 365, which is shown in tenths as 36.5.
        frames.writeBytes(frame(0x05, 0x01, 0x6D));            // 36.5 °C
        byte[] corrupt = frame(0x05, 0x02, 0x00);              // 51.2 °C but a wrong checksum: ignored
        // Flips the low bit of the checksum byte, the fifth and last byte of this frame.
        corrupt[4] ^= 0x01;
        frames.writeBytes(corrupt);
        frames.writeBytes(frame(0x06, 0x00, 0x48));            // 72 bpm
        frames.writeBytes(frame(0x07, 0x01));                  // lead off
        frames.writeBytes(frame(0x08, 0x03));                  // device fault 3
        byte[] ecg = frame(0x0A, 0, 0x10, 0x64, 0x10, 0x64, 0x10, 0x64, 0x10, 0x64);  // 4 points of 4196
        ecg[2] = (byte) 0x80;
        frames.writeBytes(ecg);
        frames.write(0x05);                                    // the next frame starts
        BleTestDevices.notify(gatt, "FFF2", frames.toByteArray());
        idle();
        // Only the good temperature frame shows. The corrupt one never overwrites it with 51.2.
        assertEquals("36.5", text(R.id.device_text_bodytemp));
        assertEquals("72", text(R.id.device_text_heartrate));
        assertTrue(ShadowToast.showedToast("导联脱落:1"));
        assertTrue(text(R.id.tv_exceptions).startsWith("设备异常:3 "));
        ECGChartView chart = QSYS.mCurrentShowFragment.getView().findViewById(R.id.respView);
        // Gives the chart 200 ms of main-thread time to take in the ECG points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, chart.getChartData().size());
        assertEquals(1.0f, chart.getChartData().get(0).getCoorY(), 0.001);
    }

    /** On the page's current-user dialog: picks a family member and confirms. */
    private static void confirmUser(String name) {
        // Tapping the current-user area opens the member dialog.
        QSYS.mCurrentShowFragment.getView().findViewById(R.id.layout_currentuser).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView users = dialog.findViewById(R.id.lv);
        users.getAdapter().getView(QSYS.getMDUserList().indexOf(member(name)), null, users).findViewById(R.id.user_selected).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ecgPatchProfileFrameCarriesHeightAndWeight() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice patch = openFromGrid(tabbar, advert(freshMac("C0:22:00:02"), "ECGPATCH-22", null, -50));
        chooseMember("爸爸");
        BluetoothGatt gatt = connect(patch, services("FFF1", "FFF2"));
        idle();
        confirmUser("妈妈");
        idle();
        // 妈妈: female, 160 cm, 55 kg; the checksum "C8" covers every byte from the length to the weight
        assertArrayEquals(bytes(0x06, '0', '7', '0', '1', '6', '0', '0', '5', '5', 'C', '8', 0x03), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void oximeterValuesPublishedAndBindCheckbox() throws Exception {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        // The client must be connected before listen subscribes.
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        List<String> broker = listen("peltavan/USER_DATA/#");
        MDDevice oximeter = openFromGrid(tabbar, advert("C0:23:00:00:00:01", "BerryMed-23", null, -50));
        // Page index 9 is the SpO2 page.
        assertEquals(9, QSYS.mCurrentShowFragmentIndex);
        chooseMember("妈妈");
        BluetoothGatt gatt = connect(oximeter, services("FFE1", "FFE2", "FFE3"));
        idle();
        // Byte 1 is SpO2, byte 2 the heart rate and byte 3 the respiration rate. Bytes 4–5, 0x092E
        // = 2350, show as the PI 2.35. Each notification adds one wave point.
        BleTestDevices.notify(gatt, "FFE1", bytes(60, 97, 75, 16, 0x09, 0x2E, 0x08, 0x00));
        BleTestDevices.notify(gatt, "FFE1", bytes(62, 98, 75, 16, 0x09, 0x2E, 0x08, 0x10));
        idle();
        assertEquals("98", text(R.id.device_text_spo2));
        assertEquals("2.35", text(R.id.device_text_PI));
        assertEquals("75", text(R.id.device_text_heartrate));
        assertEquals("16", text(R.id.device_text_resprate));
        assertEquals(2, wavePoints(R.id.ecgView));
        String topic = String.format("/%d/SPO2/C0:23:00:00:00:01/BIO_DATA", member("妈妈").MDID);
        waitFor("BIO_DATA for 妈妈", () -> received(broker, topic, "\"SPO2_VALUE\":98") && received(broker, topic, "\"HEART_RATE\":75"));

        CheckBox bind = QSYS.mCurrentShowFragment.getView().findViewById(R.id.cb_bind);
        // The first click binds the oximeter to the member on the page. Reloading the family from
        // the server keeps the binding.
        bind.performClick();
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        assertEquals(member("妈妈").MDID, oximeter.getBindedMDID());
        // The second click unbinds it, both at once and after another reload.
        bind.performClick();
        assertEquals(0, oximeter.getBindedMDID());
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        assertEquals(0, oximeter.getBindedMDID());
    }

    @Test
    public void oximeterInstantHeartRateAbove127() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice oximeter = openFromGrid(tabbar, advert("C0:23:14:00:00:01", "BerryMed-1401", null, -50));
        chooseMember("妈妈");
        BluetoothGatt gatt = connect(oximeter, services("FFE1", "FFE2", "FFE3"));
        idle();
        // instant data read every 5 s: HR 150
        characteristic(gatt, "FFE3").setValue(bytes(0, 0, 0, 0, 150, 16, 0x3C, 0x7D, 0, 0, 0, 0));
        // 150 is above 127, so read as a signed byte it would show -106 (150 - 256).
        waitFor("the instant heart rate", () -> text(R.id.device_text_heartrate).equals("150"));
        waitFor("the instant data posted", () -> posted("\"heartRate\": \"150\", \"respRate\": \"16\", \"fBodyTemp\": \"36.55\", \"step\": \"0\", \"mac\": \"C0:23:14:00:00:01\""));
        back();
    }

    private static BluetoothGattService radarServices() {
        // The service 6E400080 with three characteristics. 6E400005 is preset to a heart rate of
        // 72 in byte 4 and a respiration rate of 16 in byte 5.
        BluetoothGattService service = services("6E400080", "6E400003", "6E400004", "6E400005");
        service.getCharacteristic(BleTestDevices.uuid("6E400005")).setValue(bytes(0, 0, 0, 0, 72, 16, 0, 0, 0, 0, 0, 36));
        return service;
    }

    @Test
    public void radarShowsRatesReadsWifiMacAndBindsWithLocation() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice radar = openFromGrid(tabbar, advert(freshMac("C0:24:00:01"), "HPM_RADAR-24", null, -50));
        // Page index 5 is the radar page.
        assertEquals(5, QSYS.mCurrentShowFragmentIndex);
        chooseMember("爸爸");
        // 6E400004 holds the radar's Wi-Fi MAC, 6E400005 its instant data: HR and RR in bytes 4 and 5
        BluetoothGatt gatt = connect(radar, radarServices());
        idle();
        BleTestDevices.notify(gatt, "6E400003", bytes(0, 0, 8, 0, 0, 0, 8, 40));
        assertEquals(1, wavePoints(R.id.ecgView));
        characteristic(gatt, "6E400004").setValue("a4cf12f5e6d7".getBytes());
        // The lowercase ASCII read from 6E400004 is stored in upper case.
        waitFor("the Wi-Fi MAC", () -> "A4CF12F5E6D7".equals(radar.MACAddrWifi));
        waitFor("the rates", () -> text(R.id.device_text_heartrate).equals("72") && text(R.id.device_text_resprate).equals("16"));

        ((RadioButton) QSYS.mCurrentShowFragment.getView().findViewById(R.id.rb_bed)).setChecked(true);
        QSYS.mCurrentShowFragment.getView().findViewById(R.id.layout_currentuser).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView users = dialog.findViewById(R.id.lv);
        int mum = QSYS.getMDUserList().indexOf(member("妈妈"));
        users.getAdapter().getView(mum, null, users).findViewById(R.id.user_selected).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the binding", () -> "绑定设备成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0x06, shadowOf(gatt).getLatestWrittenBytes()[0]);
        assertEquals(member("妈妈").MDID, radar.getBindedMDID());
        // Binding with "bed" checked records location_status 4.
        assertEquals(4, radar.location_status);
        assertTrue(((RadioButton) QSYS.mCurrentShowFragment.getView().findViewById(R.id.rb_bed)).isChecked());
        assertEquals(View.VISIBLE, QSYS.mCurrentShowFragment.getView().getVisibility());
    }

    @Test
    public void radarBindSendsTheNewUserInTheBackgroundAndLeavingSurvivesTheDisconnection() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice radar = openFromGrid(tabbar, advert(freshMac("C0:24:00:02"), "HPM_RADAR-24", null, -50));
        chooseMember("爸爸");
        BluetoothGatt gatt = connect(radar, radarServices());
        idle();
        characteristic(gatt, "6E400004").setValue("a4cf12f5e6d8".getBytes());
        waitFor("the Wi-Fi MAC", () -> radar.MACAddrWifi != null);
        ((RadioButton) QSYS.mCurrentShowFragment.getView().findViewById(R.id.rb_bed)).setChecked(true);
        confirmUser("妈妈");
        // only up to the dialog's dismissal, queued behind the confirm's handler: the server's answer is queued after it
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Runs main-thread tasks one at a time, only until the dialog is gone, so anything queued
        // later has not run yet.
        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At this point the success toast must not have appeared.
        assertNotEquals("the confirm waited for the server on the UI thread", "绑定设备成功", ShadowToast.getTextOfLatestToast());
        // Once the server's answer has been handled, the success toast shows.
        waitFor("the binding", () -> "绑定设备成功".equals(ShadowToast.getTextOfLatestToast()));
        byte[] profile = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(0x06, profile[0]);
        // The new user's MDID is in bytes 3–4 and her weight of 55 is in byte 8.
        assertEquals(member("妈妈").MDID, ((profile[3] & 0xFF) << 8) | (profile[4] & 0xFF));
        assertEquals(55, profile[8]);

        // on a phone the disconnection reaches the app later, on the Bluetooth thread, after the page let go
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(null);
        back();
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Status 9 is the offline state, as with a device that is not connected.
        assertEquals(9, radar.getStatus());
    }

    @Test
    public void dataPublishedByAnotherPhoneReachesTheOpenPage() throws Exception {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        String mac = "C0:25:00:00:00:01";
        int mum = member("妈妈").MDID;
        // Binds the device to her on the server, then reloads the family so the device joins the
        // global list without any scan.
        QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"),
                "device_type_id=3&location_status=0&device_id=" + mac + "&from_user_id=0&to_user_id=" + mum, "POST", true);
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        MDDevice oximeter = BleTestDevices.device(mac);
        tabbar.setFragment(2);
        idle();
        // Shows the oximeter page for that device with no BLE connection, going through page 2
        // first.
        QSYS.CurrentDeviceOnUI = oximeter;
        tabbar.setFragment(9);
        idle();
        assertEquals("妈妈", text(R.id.device_username));
        // Data published on her topic for that MAC must reach the page.
        publish(String.format("peltavan/USER_DATA/%d/SPO2/%s/BIO_DATA", mum, mac), "{\"_TYPE\":\"BIO_DATA\",\"SPO2_VALUE\":96,\"HEART_RATE\":70}");
        waitFor("the remote SpO2 on the page", () -> text(R.id.device_text_spo2).equals("96") && text(R.id.device_text_heartrate).equals("70"));
    }

    @Test
    public void leavingAPageLeavesItsDeviceDisconnected() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        MDDevice band = openFromGrid(tabbar, advert("C0:26:00:00:00:01", "MH1-26", null, -50));
        chooseMember("爸爸");
        BluetoothGatt gatt = connect(band, services("FFF1", "FFF2", "FFF3", "FFF4"));
        idle();
        assertEquals(1, band.getStatus());
        // a phone reports the disconnection later than the app's close: the report never reaches the app
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        back();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(9, band.getStatus());
        assertNull(band.mBluetoothGatt);
        assertNull(band.BLE_Char_Write1);
    }

    @Test
    public void dataFromAnotherPhoneReachesAPageBoundJustNow() throws Exception {
        String phone = newAccount();
        ActivityTabbar tabbar = login(phone, DEMO_PASSWORD);
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        String mac = "C0:27:00:00:00:01";
        MDDevice oximeter = openFromGrid(tabbar, advert(mac, "BerryMed-27", null, -50));
        // The new account's own member is chosen by its phone number.
        chooseMember(phone);
        ((CheckBox) QSYS.mCurrentShowFragment.getView().findViewById(R.id.cb_bind)).performClick();
        int me = member(phone).MDID;
        // The binding is in place as soon as the checkbox is clicked, so the message published
        // next must already be routed to the page.
        assertEquals(me, oximeter.getBindedMDID());
        publish(String.format("peltavan/USER_DATA/%d/SPO2/%s/BIO_DATA", me, mac), "{\"_TYPE\":\"BIO_DATA\",\"SPO2_VALUE\":95}");
        waitFor("the remote SpO2 on the page", () -> text(R.id.device_text_spo2).equals("95"));
    }
}
