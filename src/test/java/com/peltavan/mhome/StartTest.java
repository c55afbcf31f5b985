/*
 * Checks that starting the app under Robolectric sets up QSYS's static fields and opens the login
 * screen. The static fields are asserted first, then the launcher activity is resolved and
 * launched. Its class, title and the app lifecycle state are checked before the MQTT connection is
 * awaited.
 */
package com.peltavan.mhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void appStartsToTheLoginScreen() throws Exception {
        // Passes only if the app stored the Application that Robolectric created in
        // QSYS.App_Context.
        assertEquals(RuntimeEnvironment.getApplication(), QSYS.App_Context);
        assertTrue(QSYS.DIR_Device_Data.isDirectory());
        assertNotNull(QSYS.mMqttClient);

        // Unlike StartExample, the package name is fixed here, so this fails if the application ID
        // changes.
        Intent launch = QSYS.App_Context.getPackageManager().getLaunchIntentForPackage("com.peltavan.mhome");
        ResolveInfo info = QSYS.App_Context.getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        assertTrue(activity instanceof ActivityLogin);
        assertEquals("登录", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // setup() has already driven the activity to resume, so the state is read after start-up.
        assertEquals(EnumAppLifecycle.Started, ActivityLifecycle.getApplicationLifecycle());
        // Kept last so the screen assertions run before waiting on the broker.
        waitFor("the MQTT client to connect to the broker", AppTestBase::mqttConnected);
    }
}
