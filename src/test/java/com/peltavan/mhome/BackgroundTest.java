/*
 * Tests the work that runs after login in Robolectric: the band thread reading instant data and
 * history over a simulated GATT connection, upload of data files, crash logs sent only over Wi-Fi,
 * the push token published once over MQTT, and the band thread starting again after a new login.
 * Each test logs in through AppTestBase, then calls runServiceAfterLogin itself, because
 * Robolectric only records the service the app starts. Progress is awaited with waitFor polling,
 * results are read from the test server's files under target/stub-server and from the broker, and
 * BleTestDevices plays the band.
 */
package com.peltavan.mhome;

import static com.peltavan.mhome.BleTestDevices.advert;
import static com.peltavan.mhome.BleTestDevices.bytes;
import static com.peltavan.mhome.BleTestDevices.connect;
import static com.peltavan.mhome.BleTestDevices.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** What runs in the background after login. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {

    @Test
    public void bandHistoryIsReadInTheBackgroundAndWrittenToAFile() {
        // The data file checked at the end is named with this address without colons,
        // C04000000001_.
        String mac = "C0:40:00:00:00:01";
        ActivityTabbar tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        // Binds the band to the family member named 爸爸 on the server; reloading the family next
        // lets the app know the binding before the service starts scanning.
        QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"),
                "device_type_id=1&location_status=0&device_id=" + mac + "&from_user_id=0&to_user_id=" + member("爸爸").MDID, "POST", true);
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        runServiceAfterLogin();
        waitFor("the background service to scan", BleTestDevices::scanning);
        BleTestDevices.scan(advert(mac, "MH1-40", null, -50));
        MDDevice band = BleTestDevices.device(mac);
        // Waits until the app has called connectGatt, which leaves a GATT object on the shadow
        // device.
        waitFor("the band thread to connect", () -> band.getBLEDevice() != null && !shadowOf(band.getBLEDevice()).getBluetoothGatts().isEmpty());
        // Lines already in the file are skipped, so only data posted during this test can match.
        int before = stateLines("instdata.jsonl").size();
        BluetoothGatt gatt = connect(band, services("FFF1", "FFF2", "FFF3", "FFF4"));
        // The app reads this value after connecting; the wait below checks the heart rate and step
        // count it posts.
        BleTestDevices.characteristic(gatt, "FFF3").setValue(bytes(0, 0, 0, 0xC0, 66, 14, 0x3C, 0x7D, 0, 0, 0, 99));
        waitFor("the instant data posted", () -> stateLines("instdata.jsonl").stream().skip(before)
                .anyMatch(l -> l.contains("\"mac\": \"" + mac + "\"") && l.contains("\"heartRate\": \"66\"") && l.contains("\"step\": \"99\"")));

        tabbarController.pause().stop();  // the app goes to the background: the band thread asks for its history
        // The first byte of FFF1 becomes 0x01 only once the app writes its history request there.
        waitFor("the history request (0x01)", () -> BleTestDevices.characteristic(gatt, "FFF1").getValue()[0] == 0x01);
        for (int i = 0; i < 256; i++) {  // one 4096-byte page in 16-byte notifications
            byte[] packet = new byte[16];
            if (i == 0) {
                // Only the first packet carries the record checked below; the other 255 stay all
                // zero.
                packet = bytes(0x65, 0x5E, 0x2A, 0x00, 70, 15, 0x3C, 0x7D, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            BleTestDevices.notify(gatt, "FFF4", packet);
        }
        File[] files = QSYS.DIR_Device_Data.listFiles((dir, name) -> name.startsWith("C04000000001_"));
        // Exactly one file for this band must exist once the page is received.
        assertEquals(1, files.length);
        assertTrue(new String(readAll(files[0])).startsWith("1700669952,70,15,36.5"));
    }

    /**
     * Turns the checked IOException into an AssertionError so a read failure fails the test with
     * its cause.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void finishedDataFilesAreUploadedByTheBackgroundService() throws Exception {
        login(DEMO_PHONE, DEMO_PASSWORD);
        File data = new File(QSYS.DIR_Device_Data, "C04100000001_1700.txt");
        // The file is written before the service runs, so the service finds it when it starts.
        Files.write(data.toPath(), "1700670976,70,15,36.55:.".getBytes());
        runServiceAfterLogin();
        File stored = new File(STATE + "uploads/C04100000001_1700.txt");
        // Both conditions together show the file was stored on the server and the phone's copy
        // then deleted.
        waitFor("the upload", () -> stored.exists() && !data.exists());
        assertEquals("1700670976,70,15,36.55:.", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void crashLogsAreSentOnlyOnWifi() throws Exception {
        // nanoTime keeps the name unique, so a file left by an earlier test cannot be mistaken for
        // this one.
        File log = new File(QSYS.DIR_Log_Data, "mhomecrash_" + System.nanoTime() + ".log");
        // The trace holds &, =, + and %, so the final comparison also shows they reach the server
        // unchanged.
        String trace = "java.lang.IllegalArgumentException: size=10&mode=a+b 100%\n\tat com.peltavan.mhome.QSYS";
        Files.write(log.toPath(), trace.getBytes());
        Thread mobileOnly = new ThreadSendCrashLog(QSYS.App_Context);
        mobileOnly.start();
        // Joined so the check below runs after this thread has finished, with the network as the
        // test starts it; the file must still be there.
        mobileOnly.join();
        assertTrue(log.exists());

        ConnectivityManager cm = (ConnectivityManager) QSYS.App_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only now is a connected Wi-Fi network reported, which the second thread sees.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ThreadSendCrashLog(QSYS.App_Context).start();
        File stored = new File(STATE + "crashlogs/" + log.getName());
        waitFor("the phone's copy to go once the server has taken it", () -> !log.exists());
        assertFalse(log.exists());
        assertTrue(stored.exists());
        // The server's copy ends with one extra newline after the trace.
        assertEquals(trace + "\n", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void pushTokenIsPublishedOnceAfterLogin() throws Exception {
        // A new account gives a topic only this login publishes on; the + in the filter matches
        // any single level.
        String phone = newAccount();
        // Subscribed before login so the token message cannot be published before the listener
        // exists.
        List<String> broker = listen("peltavan/USER_DATA/+/" + phone + "/TERM_INFO");
        login(phone, DEMO_PASSWORD);
        waitFor("the push token", () -> broker.size() == 1);
        assertTrue(broker.get(0).contains("\"_TYPE\":\"TERM_TOKEN\""));
        assertTrue(broker.get(0).contains("AndroidToken1234567890abcdefgabcdefg"));
        // Six more seconds with still exactly one message show the token is not published again.
        Helper.sleepWait(6000);
        assertEquals(1, broker.size());
    }

    @Test
    public void bandThreadRunsAgainAfterLoggingOutAndIn() throws Exception {
        String mac = "C0:42:00:00:00:01", phone = newAccount();
        login(phone, DEMO_PASSWORD);
        QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("USERBIND"),
                "device_type_id=1&location_status=0&device_id=" + mac + "&from_user_id=0&to_user_id=" + member(phone).MDID, "POST", true);
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        // Session 2 first runs the @After logout, which interrupts the background threads, then
        // logs in again and runs a new service.
        for (int session = 1; session <= 2; session++) {
            if (session == 2) {
                logout();
                login(phone, DEMO_PASSWORD);
            }
            runServiceAfterLogin();
            waitFor("the background service to scan", BleTestDevices::scanning);
            BleTestDevices.scan(advert(mac, "MH1-42", null, -50));
            List<BluetoothGatt> gatts = shadowOf(BleTestDevices.device(mac).getBLEDevice()).getBluetoothGatts();
            // Taken after the scan so the wait needs a connectGatt call newer than any made in the
            // earlier session.
            int before = gatts.size();
            waitFor("the band thread to connect in session " + session, () -> gatts.size() > before);
        }
    }
}
