/*
 * Covers how devices are found and listed. This includes the device types and icons fetched from
 * the server, and scans by the background service and the Devices page that turn advertisements
 * into MDDevice entries. It also covers dropping or greying out devices that stop being seen, the
 * grid's cells and the pages they open, and online status driven by MQTT status messages for
 * devices bound to family members. Leaving the broker and saving family members on the phone are
 * checked too.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static com.peltavan.mhome.BleTestDevices.bytes;
import static com.peltavan.mhome.BleTestDevices.device;
import static com.peltavan.mhome.BleTestDevices.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppTestBase {

    /** A scale's maker data: CA 20 0B ..., weight (x100) at 10, fat at 12. */
    static byte[] scaleData(int weight, int fat) {
        // The weight and fat are big-endian at bytes 10–11 and 12–13. For example, 6523 is written
        // as 0x19 0x7B.
        return bytes(0xCA, 0x20, 0x0B, 0, 0, 0, 0, 0, 0, 0, weight >> 8, weight & 0xFF, fat >> 8, fat & 0xFF);
    }

    @Test
    public void deviceTypesAndTheirIconsComeFromTheServer() {
        login(DEMO_PHONE, DEMO_PASSWORD);
        // Eight device types, and each has a downloaded icon file that is not empty.
        assertEquals(8, QSYS.DeviceTypeSupportedMap.length());
        assertEquals(8, QSYS.DeviceIconMap.size());
        for (String type : QSYS.DeviceIconMap.keySet()) {
            assertTrue(type, new File(QSYS.DeviceIconMap.get(type).getPath()).length() > 0);
        }
        assertEquals("DEVICETYPE_DEF_Bluetooth BP", QSYS.getDeviceConfigNameByType("2"));
    }

    @Test
    public void deviceTypesAndIconsComeThroughOnABusyPhone() throws Exception {
        AtomicBoolean busy = new AtomicBoolean(true);  // other apps keep the cores busy while the app downloads
        List<Thread> otherApps = new ArrayList<>();
        // Starts 64 spinning threads. The finally block stops and joins them even if the download
        // fails, so none outlives the test.
        for (int i = 0; i < 64; i++) {
            otherApps.add(new Thread(() -> { while (busy.get()) { Thread.onSpinWait(); } }));
            otherApps.get(i).start();
        }
        try {
            assertEquals(0, QSYS.getSysConfig().returnCode);
        } finally {
            busy.set(false);
            for (Thread app : otherApps) {
                app.join();
            }
        }
        assertEquals(8, QSYS.DeviceIconMap.size());
    }

    @Test
    public void backgroundScanTurnsAdvertisementsIntoDevices() {
        login(DEMO_PHONE, DEMO_PASSWORD);
        runServiceAfterLogin();
        waitFor("the background service to scan", BleTestDevices::scanning);
        // A band known by its name, a scale known only by its maker data, and a name no type
        // claims.
        scan(advert("C0:11:00:00:00:01", "MH1-7", null, -55),
                advert("C0:11:00:00:00:02", null, scaleData(6523, 1234), -70),
                advert("C0:11:00:00:00:03", "SomeoneElsesWatch", null, -40));

        MDDevice band = device("C0:11:00:00:00:01");
        assertEquals("C0:11:00:00:00:01", band.getMACAddr());
        assertEquals("MH1-7", band.getDeviceName());
        assertEquals("1", band.TYPE_ID);
        assertEquals(-55, band.getSignalValue());
        assertEquals(0, band.getStatus());
        assertTrue(band.isConnectAble);
        MDDevice scale = device("C0:11:00:00:00:02");
        // A scale advertising no name gets its type's display name and cannot be connected to.
        assertEquals("体重体脂秤", scale.getDeviceName());
        assertFalse(scale.isConnectAble);
        // The values are kept as sent: 6523 is not divided by 100.
        assertEquals(6523, scale.WEIGHT_VALUE);
        assertEquals(1234, scale.FAT_VALUE);
        // An advertisement that matches no type adds no device.
        assertNull(device("C0:11:00:00:00:03"));

        // unseen for 20 s: the unbound band is dropped, the bound scale stays and goes grey
        scale.setBindedMDID(QSYS.CurrentLoginUser.MDID);
        // Moves both last-seen times 30 back, past the 20 s limit.
        band.lastScanedTime -= 30;
        scale.lastScanedTime -= 30;
        // The two checks below hold after two refresh passes.
        QSYS.refreshGlobalList();
        QSYS.refreshGlobalList();
        assertNull(device("C0:11:00:00:00:01"));
        assertEquals(9, device("C0:11:00:00:00:02").getStatus());
    }

    @Test
    public void theAppLeavesTheBrokerWhenItDisconnects() throws Exception {
        login(DEMO_PHONE, DEMO_PASSWORD);
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        // The client is captured now, so it can still be checked after the app lets go of it.
        MqttAndroidClient client = ReflectionHelpers.getStaticField(QMQTT.class, "mqttAndroidClient");
        QSYS.mMqttClient.doClientDisconnection();
        waitFor("the MQTT client to disconnect", () -> !mqttConnected());
        for (int i = 0; i < 140; i++) {  // 7 s: past the library's lost-connection call and the 5 s timer
            Helper.sleepWait(50);
            idle();
        }
        // Even after the lost-connection call and the timer, the client has not reconnected.
        assertFalse(client.isConnected());
    }

    private static TextView cellText(View cell, int id) {
        return cell.findViewById(id);
    }

    @Test
    public void deviceGridShowsDevicesAndOpensTheirPages() {
        ActivityTabbar tabbar = login(newAccount(), DEMO_PASSWORD);
        // Clears the hide flag so the tip can show while the list is empty.
        QSYS.UI_Is_Hide_Tip1 = false;
        ((BottomNavigationView) tabbar.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_device);
        idle();
        View page = QSYS.mCurrentShowFragment.getView();
        waitFor("the radar while no device is seen", () -> page.findViewById(R.id.radar_view).getVisibility() == View.VISIBLE);
        waitFor("the tip while no device is seen", () -> shadowOf(QSYS.mActivityTabbar.getApplication()).getLatestPopupWindow() != null);

        waitFor("the Devices page to scan", BleTestDevices::scanning);
        scan(advert("C0:12:00:00:00:01", null, scaleData(7020, 500), -45),
                advert("C0:12:00:00:00:02", "ECGPATCH-1", null, -85));
        GridView grid = page.findViewById(R.id.gridview);
        // Both devices appear as cells, and the radar animation is hidden once there are devices.
        waitFor("two cells", () -> grid.getAdapter().getCount() == 2 && page.findViewById(R.id.radar_view).getVisibility() == View.GONE);

        View scaleCell = grid.getAdapter().getView(0, null, grid);
        assertEquals("体重体脂秤", cellText(scaleCell, R.id.device_name).getText().toString());
        assertEquals("C0:12:00:00:00:01", cellText(scaleCell, R.id.device_id).getText().toString());
        assertEquals("有信号", cellText(scaleCell, R.id.device_status).getText().toString());
        // 7020 hundredths shows as 70.20.
        assertEquals("70.20", cellText(scaleCell, R.id.device_data).getText().toString());
        assertEquals(R.drawable.shape_corner_down_blue, shadowOf(scaleCell.findViewById(R.id.area_status).getBackground()).getCreatedFromResId());
        // -45 shows the good-signal icon and -85 the bad one.
        assertEquals(R.mipmap.icon_ble_signal_good, shadowOf(((ImageView) scaleCell.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId());
        View patchCell = grid.getAdapter().getView(1, null, grid);
        assertEquals(R.mipmap.icon_ble_signal_bad, shadowOf(((ImageView) patchCell.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId());

        // Clicking a cell opens the page for that device's type.
        grid.performItemClick(patchCell, 1, 1);
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentECGPATCH);
        back();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList);
        grid.performItemClick(scaleCell, 0, 0);
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentWeight);
    }

    @Test
    public void familyDevicesAndTheirOnlineStatusOverMqtt() throws Exception {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        waitFor("the MQTT client to connect", AppTestBase::mqttConnected);
        MDUser mum = member("妈妈");
        // The member's photo has been downloaded to the phone.
        assertTrue(new File(mum.imgLocalPath).length() > 0);
        String mac = "C0:13:00:00:00:01";
        CommonResult bound = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"),
                "device_type_id=3&location_status=0&device_id=" + mac + "&from_user_id=0&to_user_id=" + mum.MDID, "POST", true);
        assertEquals(0, bound.returnCode);

        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        MDDevice oximeter = device(mac);
        assertEquals(mum.MDID, oximeter.getBindedMDID());
        assertEquals("3", oximeter.TYPE_ID);
        // A bound device that has not been scanned starts offline (9).
        assertEquals(9, oximeter.getStatus());

        String topic = String.format("peltavan/USER_DATA/%d/SPO2/%s/status", mum.MDID, mac);
        // A CONNECTED status on the device's topic marks it online through the server (8).
        publish(topic, "{\"INFO\":\"CONNECTED\"}");
        waitFor("status 8 (online through the server)", () -> oximeter.getStatus() == 8);
        ((BottomNavigationView) tabbar.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_device);
        idle();
        GridView grid = QSYS.mCurrentShowFragment.getView().findViewById(R.id.gridview);
        // The grid's positions follow QSYS.DeviceArrayAll.
        View cell = grid.getAdapter().getView(QSYS.DeviceArrayAll.indexOf(oximeter), null, grid);
        assertEquals("在线", cellText(cell, R.id.device_status).getText().toString());
        assertEquals("妈妈", cellText(cell, R.id.device_username).getText().toString());

        // the phone loses its network and the broker drops the app: offline until the network is back
        ConnectivityManager cm = (ConnectivityManager) QSYS.App_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        brokerDropsTheApp();
        waitFor("the app to see the connection lost", () -> !mqttConnected());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Runs 3 s of main-thread time so the reconnection can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the MQTT client to reconnect", AppTestBase::mqttConnected);
        publish(topic, "{\"INFO\":\"_DISCONNECTED_\"}");
        waitFor("status 9 (offline)", () -> oximeter.getStatus() == 9);
        oximeter.setStatus(1);  // connected here over BLE: the server's word is ignored
        publish(topic, "{\"INFO\":\"CONNECTION LOST\"}");
        // Gives a second of real time and then runs any queued handling before checking.
        Helper.sleepWait(1000);
        idle();
        assertEquals(1, oximeter.getStatus());
        assertNotNull(oximeter.imgDevice);
    }

    @Test
    public void scanningGoesOnAfterAFailedScanAndANameOnlyAdvertisement() {
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        tabbar.setFragment(2);
        idle();
        waitFor("the Devices page to scan", BleTestDevices::scanning);
        String mac = "C0:14:00:00:00:01";
        scan(advert(mac, null, scaleData(6010, 800), -60));
        scan(advert(mac, "CA200B", null, -60));  // the scale's scan response: its name, no maker data
        // The name from the scan response is added while the weight from the earlier advertisement
        // is kept.
        assertEquals("CA200B", device(mac).getLocalName());
        assertEquals(6010, device(mac).WEIGHT_VALUE);

        // too many apps scanning: the system drops the page's scan and reports the failure
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Takes the page's registered scan callback, stops that scan and reports it as failed. The
        // page must then start scanning again.
        ScanCallback failed = shadowOf(scanner).getScanCallbacks().iterator().next();
        scanner.stopScan(failed);
        failed.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        waitFor("the page to scan again", BleTestDevices::scanning);
    }

    @Test
    public void familyMembersKeptOnThePhoneReadBackAsSaved() {
        login(DEMO_PHONE, DEMO_PASSWORD);
        MDUser dad = member("爸爸");
        dad.BirthDay = java.sql.Date.valueOf("1985-06-15");
        // Saves the member with the new birthday, then reads it into a fresh MDUser by localUserID
        // alone. The birthday, the sex 1 and the height must match what was saved.
        assertTrue(dad.setUserInfoByLocalUserID(QSYS.App_Context));
        MDUser kept = new MDUser();
        kept.localUserID = dad.localUserID;
        assertTrue(kept.getUserInfoByLocalUserID(QSYS.App_Context));
        assertEquals("1985-06-15", kept.BirthDay.toString());
        assertEquals(1, kept.sex);
        assertEquals(dad.Height, kept.Height);
    }
}
