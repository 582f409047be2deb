/*
 * Checks where the system resource state finds app dependencies: navigation packages for GPS,
 * bluetooth uids, per-user audio focus and, for an app in front, the other packages of its task.
 * Each source is a list in the fake activity manager or the shadowed task list, and each answer
 * comes back as an installed package with its uid, so all six packages are installed before any
 * query.
 */
package app.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.oplus.app.OplusAppInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oplus.app.AthenaAmManagerInternal;
import process.info.AppCareInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProcHost.HostActivityManager.class, ProcHost.HostPackageManager.class})
public class SystemResStateSysTest {
    @Test
    public void resourceAndTaskDependsComeFromTheActivityManagerAndTheTasks() {
        Context context = ProcHost.systemService();
        ProcHost.installPackage("com.autonavi.minimap", 10050);
        ProcHost.installPackage("com.amap.ams", 10051);
        ProcHost.installPackage("com.example.bt", 10052);
        ProcHost.installPackage("com.example.music", 10053);
        ProcHost.installPackage("com.example.share", 10054);
        ProcHost.installPackage("com.example.top", 10055);
        // Initialised with the system-service context after every package is installed.
        SystemStateManager.getInstance().init(context);
        AthenaAmManagerInternal am = ProcHost.am();

        am.navigationPackages.add("com.autonavi.minimap");
        // Only the first package is put in the navigation list before this query.
        List<AppCareInfo> gps = SystemResState.getGpsDepends();
        assertTrue(gps.toString(), gps.contains(AppCareInfo.of("com.autonavi.minimap", 10050)));
        // A second installed package also comes back in the GPS list, though it was never put in
        // the navigation list.
        assertTrue(gps.contains(AppCareInfo.of("com.amap.ams", 10051)));

        am.bluetoothUids.add(10052);
        // Only the package installed under the bluetooth uid comes back, none of the other five.
        assertEquals(Collections.singletonList(AppCareInfo.of("com.example.bt", 10052)), SystemResState.getBluetoothDepends());

        // The audio lists are keyed by user; each app is that user's install.
        am.audioFocus.put(0, "com.example.music");
        // The focus entry for user 0 is matched to the package installed under a user-0 uid,
        // giving uid 10053.
        assertEquals(Collections.singletonList(AppCareInfo.of("com.example.music", 10053)), SystemResState.getRunningAppDepends());

        // An app in front depends on the other packages of its task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Task 7 has the share package at its base and the top package on top.
        task.taskId = 7;
        task.baseActivity = new ComponentName("com.example.share", "com.example.share.Pick");
        task.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // The front app is given by package, uid and task id 7, which ties it to the task above;
        // its own package is left out and only the base package is returned.
        OplusAppInfo top = new OplusAppInfo();
        top.appInfo = new ApplicationInfo();
        top.appInfo.packageName = "com.example.top";
        top.appInfo.uid = 10055;
        top.taskId = 7;
        assertEquals(Collections.singletonList(AppCareInfo.of("com.example.share", 10054)),
                AppDependHelper.getTaskDepends(new ArrayList<>(Arrays.asList(top))));
    }
}
