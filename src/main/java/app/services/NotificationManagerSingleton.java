package app.services;

import android.app.INotificationManager;

import app.holder.ManagerHolder;

/**
 * Typed holder for the INotificationManager binder; all behaviour comes from ManagerHolder.
 */
public class NotificationManagerSingleton extends ManagerHolder<INotificationManager> {
}
