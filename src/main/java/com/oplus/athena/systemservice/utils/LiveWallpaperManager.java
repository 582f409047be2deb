package com.oplus.athena.systemservice.utils;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.util.SparseArray;

import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import athena.core.AthenaContext;

/**
 * Keeps, per user, the package of the live wallpaper in use, so the wallpaper app can be kept
 * alive. Each user's wallpaper changes are watched once the user is registered (the current user
 * at init, each switched-to user after that).
 */
public class LiveWallpaperManager {
    private static final String TAG = "LiveWallpaperManager";

    private Context context;
    /** userId -> live wallpaper package, null for a static wallpaper; guarded by itself. */
    private final SparseArray<String> liveWallpapers = new SparseArray<>();

    private LiveWallpaperManager() {
    }

    public static LiveWallpaperManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init() {
        context = AthenaContext.peekInstance().getContext();
        // The user is registered before the read, so the current user's entry exists for the read
        // to fill.
        addWallpaperRegister(NativeMethodWrapper.getCurrentUser());
        updateLiveWallpaperInfo(context);
    }

    /**
     * Watches the user's wallpaper changes; a user already watched is left as it is.
     */
    public void addWallpaperRegister(int userId) {
        // Before init nothing is watched and the call does nothing.
        if (context == null) {
            return;
        }
        synchronized (liveWallpapers) {
            // A key means watched; its null value only means no live wallpaper yet.
            if (liveWallpapers.indexOfKey(userId) >= 0) {
                return;
            }
            // The entry is put under the lock before registering, so two calls for the same user
            // register one receiver.
            liveWallpapers.put(userId, null);
        }
        try {
            context.registerReceiverAsUser(newWallpaperReceiver(), UserHandle.of(userId),
                    new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED), null, null);
        } catch (Exception e) {
            Logger.warn(TAG, "register wallpaper receiver of user " + userId + " failed: " + e);
            synchronized (liveWallpapers) {
                // The entry is removed on failure, so a later call can try again.
                liveWallpapers.delete(userId);
            }
        }
    }

    private BroadcastReceiver newWallpaperReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The change of any one user rereads every watched user, through the init context
                // rather than c.
                updateLiveWallpaperInfo(context);
            }
        };
    }

    /**
     * Reads the live wallpaper of every watched user again.
     */
    public void updateLiveWallpaperInfo(Context ctx) {
        if (ctx == null) {
            return;
        }
        // May be null; then every user reads as having a static wallpaper.
        WallpaperManager wallpaperManager = ctx.getSystemService(WallpaperManager.class);
        synchronized (liveWallpapers) {
            for (int i = 0; i < liveWallpapers.size(); i++) {
                int userId = liveWallpapers.keyAt(i);
                String pkg = null;
                try {
                    WallpaperInfo info = wallpaperManager == null ? null
                            : wallpaperManager.getWallpaperInfoForUser(userId);
                    pkg = info == null ? null : info.getPackageName();
                } catch (Exception e) {
                    // A failed read leaves the user at null, the same as a static wallpaper.
                    Logger.warn(TAG, "read wallpaper of user " + userId + " failed: " + e);
                }
                // Setting by index holds because the lock is kept for the whole walk.
                liveWallpapers.setValueAt(i, pkg);
            }
        }
    }

    /**
     * The live wallpaper package of the user, null when the user has a static wallpaper or is not
     * watched.
     */
    public String getLiveWallpaperAsUser(int userId) {
        synchronized (liveWallpapers) {
            // Null both for a static wallpaper and for a user that is not watched; callers can't
            // tell which.
            return liveWallpapers.get(userId);
        }
    }

    private static class InstanceHolder {
        private static final LiveWallpaperManager INSTANCE = new LiveWallpaperManager();
    }
}
