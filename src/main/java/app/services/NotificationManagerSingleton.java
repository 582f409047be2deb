package app.services;

import android.app.INotificationManager;

import android.app.NotificationManager;
import android.util.Singleton;

/**
 * Typed holder for the INotificationManager binder; Singleton.get() creates it once from NotificationManager.getService().
 */
public class NotificationManagerSingleton extends Singleton<INotificationManager> {
    @Override
    protected INotificationManager create() {
        return NotificationManager.getService();
    }
}
