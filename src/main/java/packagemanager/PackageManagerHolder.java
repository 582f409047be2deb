package packagemanager;

import android.content.pm.IPackageManager;

import holder.ManagerHolder;

/**
 * Holder for an IPackageManager binder.
 */
public class PackageManagerHolder extends ManagerHolder<IPackageManager> {
}
