package widget;

import android.content.Context;

import com.oplus.athena.systemservice.state.SystemStateManager;

import java.util.ArrayList;
import java.util.List;

import app.frozen.PackageStatsUtils;
import app.helper.NativeMethodWrapper;
import process.info.AppCareInfo;

/**
 * The apps whose widgets the launcher shows (the launcher_widget state), as the launcher's settings
 * provider reports their packages.
 */
public class WidgetUtils {

    private static List<String> getLauncherWidgetPackages(Context context) {
        // A null context skips the provider, and a null answer from it becomes an empty list, so
        // both callers can always iterate the result.
        List<String> packages = context == null ? null : PackageStatsUtils.getWidgetPackages(context);
        return packages == null ? new ArrayList<>() : packages;
    }

    /** The widget packages' apps of every user they are installed for. */
    public static List<AppCareInfo> getWidgetDepends(Context context) {
        return SystemStateManager.getInstance().getAppsByPackages(getLauncherWidgetPackages(context));
    }

    /** The widget packages' apps of the current user only. */
    public static List<AppCareInfo> getSmartWidgetDepends(Context context) {
        List<AppCareInfo> depends = new ArrayList<>();
        int userId = NativeMethodWrapper.getCurrentUser();
        SystemStateManager stateManager = SystemStateManager.getInstance();
        for (String pkg : getLauncherWidgetPackages(context)) {
            AppCareInfo app = stateManager.getAppByPkgAndUid(pkg, userId);
            // A null lookup is skipped, and a package listed twice adds its app only once, so the
            // result holds no duplicates.
            if (app != null && !depends.contains(app)) {
                depends.add(app);
            }
        }
        return depends;
    }
}
