package app.services;

import android.app.IActivityManager;

import app.holder.ManagerHolder;

/**
 * Typed holder for the IActivityManager binder; all behaviour comes from ManagerHolder.
 */
public class ActivityManagerSingleton extends ManagerHolder<IActivityManager> {
}
