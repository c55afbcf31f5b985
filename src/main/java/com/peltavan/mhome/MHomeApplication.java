/*
 * Publishes the application context to QSYS before registering lifecycle callbacks and calling
 * QSYS.initSys, so initialization finds it set.
 */
package com.peltavan.mhome;

import android.app.Application;

public class MHomeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        QSYS.App_Context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycle());
        QSYS.initSys();
    }
}
