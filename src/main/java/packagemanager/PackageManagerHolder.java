package packagemanager;

import android.content.pm.IPackageManager;

import android.app.AppGlobals;
import android.util.Singleton;

/**
 * Holder for an IPackageManager binder; Singleton.get() creates it once from AppGlobals.
 */
public class PackageManagerHolder extends Singleton<IPackageManager> {
    @Override
    protected IPackageManager create() {
        return AppGlobals.getPackageManager();
    }
}
