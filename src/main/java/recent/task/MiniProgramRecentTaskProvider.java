package recent.task;

import android.app.ActivityManager;
import android.content.ComponentName;

import app.cleaner.SystemResState;

import app.clear.ClearConfigHelper;

import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters recent tasks by activity name prefix. In whitelist mode (the default) matching
 * (mini-program) tasks are removed; otherwise only matching tasks are kept.
 */
public class MiniProgramRecentTaskProvider extends RecentTaskProvider {

    private final List<String> miniProgramPrefixes = new ArrayList<>();

    private boolean whitelistMode;

    @Override
    protected boolean isExcluded(final ActivityManager.RecentTaskInfo recentTaskInfo) {
        final ComponentName componentName = recentTaskInfo.baseIntent.getComponent();
        // Tasks without a component are always kept, in either mode.
        if (componentName == null) {
            return false;
        }
        final String pkgName = componentName.getPackageName();
        final String cls = componentName.getShortClassName();
        // Short class names of activities in the same package start with '.', so this yields e.g.
        // "pkg.name.Activity" for prefix matching; other short class names are already full names.
        final String finalTaskActivityName = cls.startsWith(".") ? pkgName + cls : cls;
        for (String prefix : miniProgramPrefixes) {
            if (finalTaskActivityName.startsWith(prefix)) {
                return whitelistMode;
            }
        }
        // With no prefixes loaded, whitelist mode keeps every task and the other mode excludes
        // every task.
        return !whitelistMode;
    }

    /**
     * Must run after the superclass constructor; the mode is set before prefixes are appended, and
     * isExcluded reads both.
     */
    private void loadPrefixes(boolean whitelistMode) {
        this.whitelistMode = whitelistMode;
        final List<String> customPrefixes = ClearConfigHelper.getInstance().getStringListInto("mini_program_pre_activity_name",
                SystemResState.appBrandActivities);
        if (!CollectionUtils.isEmpty(customPrefixes)) {
            miniProgramPrefixes.addAll(customPrefixes);
        }
    }

    public MiniProgramRecentTaskProvider(List<ActivityManager.RecentTaskInfo> recentTasks) {
        this(recentTasks, true);
    }

    public MiniProgramRecentTaskProvider(List<ActivityManager.RecentTaskInfo> recentTasks, boolean whitelistMode) {
        super(recentTasks);
        loadPrefixes(whitelistMode);
    }

    public MiniProgramRecentTaskProvider(final int userId) {
        this(userId, true);
    }

    public MiniProgramRecentTaskProvider(final int userId, boolean whitelistMode) {
        super(userId);
        loadPrefixes(whitelistMode);
    }
}
