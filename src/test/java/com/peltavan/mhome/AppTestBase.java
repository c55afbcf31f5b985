package com.peltavan.mhome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What the tests share: the looper, the stand-in server's log and files, logging in through the login screen. */
public abstract class AppTestBase {
    /**
     * Directory where the server writes server.log, instdata.jsonl, uploads and crash logs.
     */
    static final String STATE = "target/stub-server/";
    static final String DEMO_PHONE = "13800000000", DEMO_PASSWORD = "123456";

    static ActivityController<ActivityTabbar> tabbarController;
    /**
     * Kept so logout can wake and join each service's looper thread.
     */
    private static final List<ServiceAfterLogin> services = new ArrayList<>();
    private static final List<MqttClient> listeners = new ArrayList<>();

    /** The phone: Bluetooth on, storage mounted. */
    @Before
    public void phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void logout() throws InterruptedException, MqttException {
        QSYS.logoutCleanup();
        List<Thread> background = new ArrayList<>();  // their loops end once logged out: wake them from their sleep
        for (ServiceAfterLogin service : services) {
            background.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // mdBackGroundThreads holds thread ids as its values, so threads are matched by getId.
            if (QSYS.mdBackGroundThreads.containsValue(thread.getId())) {
                background.add(thread);
            }
        }
        for (Thread thread : background) {
            thread.interrupt();
            thread.join(1000);
        }
        services.clear();
        for (MqttClient listener : listeners) {
            listener.disconnect();
            listener.close();
        }
        listeners.clear();
    }

    /** The host's part: runs the background service that the app started at login. */
    static ServiceAfterLogin runServiceAfterLogin() {
        // Starts the service with flags 0 and start id 1, using the intent the app recorded.
        ServiceAfterLogin service = Robolectric.buildService(ServiceAfterLogin.class, startedService(ServiceAfterLogin.class))
                .create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 600 tries with 50 ms sleeps, about 30 s plus idle time. The main looper is idled on
     * every try so posted work can make the condition true.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Helper.sleepWait(50);
        }
        fail("timed out waiting for " + what);
    }

    static String newPhone() {
        // "139" plus 8 zero-padded digits; for example, 42 becomes "13900000042". The prefix
        // differs from DEMO_PHONE's "138".
        return String.format("139%08d", new Random().nextInt(100000000));
    }

    static List<String> stateLines(String file) {
        try {
            return Files.readAllLines(Paths.get(STATE + file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing file reads as no lines, so a count taken before the first request is 0.
            return List.of();
        }
    }

    /** The code the stand-in "sent" by SMS: its last log line for this phone and type. */
    static String smsCode(String phone, String type) {
        // The last matching line wins, so a resent code replaces earlier ones. Returns null if no
        // code was sent, else the line's last 6 characters.
        String code = null;
        for (String line : stateLines("server.log")) {
            if (line.startsWith("SMS to " + phone + " (" + type + "): code ")) {
                code = line.substring(line.length() - 6);
            }
        }
        return code;
    }

    /** The intent the app started the given service with (Robolectric records it; the host would run it). */
    static Intent startedService(Class<?> service) {
        Intent intent;
        // getNextStartedService consumes each intent it returns. Intents of other services skipped
        // here are gone, and a second call for the same service returns null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** A new account (a family of one, no devices), registered through the app's requests. */
    static String newAccount() {
        String phone = newPhone();
        QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("VERIFYCODE"), "phone=" + phone + "&type=REGISTER", "POST", true);
        QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("REGISTER"),
                "username=" + phone + "&password=" + DEMO_PASSWORD + "&code=" + smsCode(phone, "REGISTER"), "POST", true);
        return phone;
    }

    static boolean mqttConnected() {
        return ReflectionHelpers.<Integer>getField(QSYS.mMqttClient, "status") == 2;
    }

    /** Another phone of the family, or a device bridged by the server, publishing on the broker. */
    static void publish(String topic, String payload) throws MqttException {
        // A unique client id keeps this client from displacing the app's own connection. The
        // message is sent with QoS 1 and retained.
        MqttClient other = new MqttClient(QSYS.mMqttClient.HOST, "other_" + System.nanoTime(), new MemoryPersistence());
        other.connect();
        other.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, true);
        other.disconnect();
        other.close();
    }

    /** The broker drops the app's connection: another client comes and goes under the app's client id. */
    static void brokerDropsTheApp() throws MqttException {
        MqttClient other = new MqttClient(QSYS.mMqttClient.HOST, QSYS.mMqttClient.CLIENTID, new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
    }

    /** The Back key, as Android hands it to the tab screen. */
    static void back() {
        QSYS.mActivityTabbar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** What another phone of the family receives from the broker: "topic payload" lines. */
    static List<String> listen(String topicFilter) throws MqttException {
        // Synchronized because Paho delivers messages on its own thread while the test reads the
        // list.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        MqttClient other = new MqttClient(QSYS.mMqttClient.HOST, "listener_" + System.nanoTime(), new MemoryPersistence());
        other.connect();
        other.subscribe(topicFilter, 1, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        // Kept so logout disconnects and closes it.
        listeners.add(other);
        return received;
    }

    static MDUser member(String name) {
        for (MDUser user : QSYS.getMDUserList()) {
            if (user.Name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** On the Devices tab: the device advertises, and its cell in the grid is tapped. */
    static MDDevice openFromGrid(ActivityTabbar tabbar, ScanResult advert) {
        tabbar.setFragment(2);
        idle();
        waitFor("the Devices page to scan", BleTestDevices::scanning);
        BleTestDevices.scan(advert);
        MDDevice device = BleTestDevices.device(advert.getDevice().getAddress());
        GridView grid = QSYS.mCurrentShowFragment.getView().findViewById(R.id.gridview);
        // Treats the device's index in DeviceArrayAll as its cell position, and waits until the
        // adapter has that many cells.
        waitFor("the device's cell", () -> grid.getAdapter().getCount() > QSYS.DeviceArrayAll.indexOf(device));
        int position = QSYS.DeviceArrayAll.indexOf(device);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
        return device;
    }

    /** Picks a family member in the action sheet a device page shows for a device bound to nobody. */
    static void chooseMember(String name) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first view showing the name. If none exists, get(0) throws.
        found.get(0).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen and opens the next screen as Android would. */
    static ActivityTabbar login(String phone, String password) {
        ActivityLogin loginScreen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(loginScreen, R.id.et_phonenumber, phone);
        type(loginScreen, R.id.et_password, password);
        loginScreen.findViewById(R.id.btn_login).performClick();
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        if (next == null) {
            fail("login refused");
        }
        // The controller is kept so tests can pause and stop the tab screen later.
        tabbarController = Robolectric.buildActivity(ActivityTabbar.class, next).setup();
        return tabbarController.get();
    }
}
