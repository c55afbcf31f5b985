package com.peltavan.mhome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;

/**
 * The host's part under Robolectric (robolectric.properties names this class): Android would bind Paho's
 * MqttService for the app; here it is created and handed in before the app's own onCreate runs, and
 * shut down after each test so the next test's client (same client id) is not kicked off the broker.
 */
public class HostApplication extends MHomeApplication implements TestLifecycleApplication {
    /**
     * Set in onCreate and used by afterTest to shut down the service's connections after every
     * test.
     */
    private MqttService mqttService;

    @Override
    public void onCreate() {
        // a new process: no LocalBroadcastManager yet (its singleton would still deliver to the last test's clients)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created here before super.onCreate, because the app binds to MqttService during its own
        // onCreate and the bind must find this instance.
        mqttService = Robolectric.buildService(MqttService.class).create().get();
        // bindService for this component then hands the app this service's binder instead of
        // starting a real service.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MqttService.class),
                mqttService.onBind(new Intent(this, MqttService.class)));
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // the process ends: its MQTT connections go away for good, none left reconnecting under the same client id
        for (Object connection : ReflectionHelpers.<Map<String, Object>>getField(mqttService, "connections").values()) {
            MqttAsyncClient client = ReflectionHelpers.getField(connection, "myClient");
            MqttConnectOptions options = ReflectionHelpers.getField(client, "connOpts");
            // connOpts is null for a client that never connected, so only an existing option set
            // is changed.
            if (options != null) {
                // Turned off first so the forced disconnect below does not start a new automatic
                // reconnect.
                options.setAutomaticReconnect(false);
            }
            // Stops a reconnect cycle that is already running, which turning the option off would
            // not cancel.
            ReflectionHelpers.callInstanceMethod(client, "stopReconnectCycle");
            try {
                // Zero quiesce and zero wait, with no DISCONNECT packet, so the test does not
                // block on the broker.
                client.disconnectForcibly(0, 0, false);
            } catch (MqttException e) {
                // not connected
            }
        }
        // Destroyed only after every client is disconnected, so no connection outlives the
        // service.
        mqttService.onDestroy();
        // and so does the app's MQTT timer, which would otherwise act on the next test's client (same static field)
        ReflectionHelpers.<Timer>getField(QSYS.mMqttClient, "mTimerRepeat").cancel();
    }
}
