package app.hans;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the host's package manager where Robolectric's answers nothing: the installed
 * packages of a user (getInstalledPackagesAsUser gives null there). User 0 has the packages
 * installed in the test; other users have none. Every other call is Robolectric's.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        // User 0 gets the packages installed in the test; any other user gets a fresh empty list,
        // never null, so callers can iterate it without a check.
        return userId == 0 ? getInstalledPackages(flags) : new ArrayList<>();
    }
}
