package com.oplus.athena.systemservice;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the host's wallpaper manager: Robolectric's own cannot load on this SDK 35 jar
 * (its shadow needs android.app.wallpaper.WallpaperDescription, which the jar lacks). This one
 * answers the wallpaper-info queries from the live wallpaper it is given, none by default.
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {
    /** The live wallpaper in use on the host, null for a static wallpaper. */
    public static WallpaperInfo liveWallpaper;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        // All four overloads return this one static field whatever user or wallpaper kind is
        // asked; nothing here resets it, so a value set by one test outlives it.
        return liveWallpaper;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo(int userId) {
        return liveWallpaper;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfoForUser(int userId) {
        return liveWallpaper;
    }

    /**
     * The wallpaper-kind flag is ignored too.
     */
    @Implementation
    protected WallpaperInfo getWallpaperInfo(int which, int userId) {
        return liveWallpaper;
    }
}
