/*
 * Tracks whether any activity of the app is started and exposes this as a static Started or
 * Stopped value. A counter rises on each start and falls on each stop, and the state changes only
 * at the 0→1 and 1→0 edges. A stop that happens during a configuration change sets a flag, so both
 * that stop and the next start leave the counter alone.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks{

    /**
     * Static, so every instance and caller shares one value; it starts as Stopped.
     */
    private static EnumAppLifecycle mLifecycle = EnumAppLifecycle.Stopped;
    /**
     * Set in onActivityStopped and read by the next onActivityStarted, which clears it.
     */
    private boolean isChangingConfiguration;
    private int foregroundActivites = 0;


    public static void setApplicationLifecycle(EnumAppLifecycle iLifecycle){
        mLifecycle = iLifecycle;
    }

    public static EnumAppLifecycle getApplicationLifecycle(){
        return mLifecycle;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (0→1, Started), B starts (2), A stops (1), B stops (0, Stopped). On a
        // rotation the stop sees the flag and skips the decrement, and the recreated start skips
        // the increment.
        if (!isChangingConfiguration && ++foregroundActivites == 1) {
            setApplicationLifecycle(EnumAppLifecycle.Started);
        }
        isChangingConfiguration = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement, so a stop caused by a configuration change leaves the count
        // unchanged.
        isChangingConfiguration = activity.isChangingConfigurations();
        if(!isChangingConfiguration && --foregroundActivites == 0)
        {
            setApplicationLifecycle(EnumAppLifecycle.Stopped);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
