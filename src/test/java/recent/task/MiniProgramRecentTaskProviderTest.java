/*
 * Checks that MiniProgramRecentTaskProvider splits recent tasks by the configured mini-program
 * activity-name prefixes: by default it keeps ordinary app tasks, and with false it keeps the
 * mini-program tasks, each up to the given count. The config list is restored afterwards.
 */
package recent.task;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import app.cleaner.SystemResState;
import app.clear.ClearConfigHelper;
import athena.core.AthenaContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramRecentTaskProviderTest {
    /**
     * Only the base intent's component is set; the provider is expected to judge tasks by it.
     */
    private static ActivityManager.RecentTaskInfo task(String pkg, String cls) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().setComponent(new ComponentName(pkg, cls));
        return info;
    }

    /**
     * Collects each task's activity class name, not its package.
     */
    private static List<String> packages(List<ActivityManager.RecentTaskInfo> tasks) {
        List<String> names = new ArrayList<>();
        for (ActivityManager.RecentTaskInfo t : tasks) {
            names.add(t.baseIntent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void configuredPrefixesSplitMiniProgramsFromApps() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        // Both ProgramUI1 and ProgramUI2 start with the configured prefix; Main and Inbox do not.
        ClearConfigHelper.getInstance().getLists().putStringList("mini_program_pre_activity_name",
                Arrays.asList("com.example.chat.mini.Program"));
        List<ActivityManager.RecentTaskInfo> tasks = Arrays.asList(
                task("com.example.chat", "com.example.chat.mini.ProgramUI1"),
                task("com.example.chat", "com.example.chat.Main"),
                task("com.example.mail", "com.example.mail.Inbox"),
                task("com.example.chat", "com.example.chat.mini.ProgramUI2"));
        try {
            // The default provider drops the two mini-program tasks and keeps the other two in
            // order; the limit of 5 exceeds what is left.
            assertEquals(Arrays.asList("com.example.chat.Main", "com.example.mail.Inbox"),
                    packages(new MiniProgramRecentTaskProvider(tasks).getFilteredRecentTasks(5)));
            // With false, only mini-program tasks are kept, and a limit of 1 leaves only the first
            // of them, ProgramUI1.
            assertEquals(Arrays.asList("com.example.chat.mini.ProgramUI1"),
                    packages(new MiniProgramRecentTaskProvider(tasks, false).getFilteredRecentTasks(1)));
        } finally {
            // Puts back the list built from SystemResState.appBrandActivities, so the prefix set
            // here does not carry over into other tests on the shared config.
            ClearConfigHelper.getInstance().getLists().putStringList("mini_program_pre_activity_name",
                    new ArrayList<>(SystemResState.appBrandActivities));
        }
    }
}
