package app.services;

import android.app.IActivityManager;

import android.app.ActivityManager;
import android.util.Singleton;

/**
 * Typed holder for the IActivityManager binder; Singleton.get() creates it once from ActivityManager.getService().
 */
public class ActivityManagerSingleton extends Singleton<IActivityManager> {
    @Override
    protected IActivityManager create() {
        return ActivityManager.getService();
    }
}
