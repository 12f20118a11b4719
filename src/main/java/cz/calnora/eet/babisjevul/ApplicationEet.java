/*
 * Initialises the reader API state on API level 23 and above, then registers for activity
 * lifecycle callbacks. As a result, currentActivity follows the most recent activity that was
 * created, started, resumed or paused.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.fenvevo.merchant.reader.api.SumUpState;

public class ApplicationEet extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Not cleared when an activity stops or is destroyed, so it may still refer to an activity
     * that has already finished.
     */
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 23) {
            SumUpState.init(this);
        }

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
}
