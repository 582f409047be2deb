package com.oplus.athena.systemservice;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.IUserSwitchObserver;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the host's activity manager where Robolectric's answers nothing or answers for the
 * app: this JVM is the system service's process ("com.oplus.athena:systemservice", apart from the
 * app's main process), so that is the running process it lists, from before the application is
 * created. Its service (ActivityManager.getService()) reports user 0 as the running user and keeps
 * the user-switch observers registered with it and the uids it is asked to kill; every other call
 * goes to Robolectric's.
 */
@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager {
    /**
     * Static and shared across tests; SysHost.prepareHost clears it on every start.
     */
    public static final List<IUserSwitchObserver> userSwitchObservers =
            Collections.synchronizedList(new ArrayList<>());
    /** "appId/userId" of every killUid call. */
    public static final List<String> killedUids = Collections.synchronizedList(new ArrayList<>());

    /**
     * A dynamic proxy answers just these three calls; every other IActivityManager method goes to
     * Robolectric's default.
     */
    private static final IActivityManager HOST = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRunningUserIds":
                        return new int[] {0};
                    case "registerUserSwitchObserver":
                        userSwitchObservers.add((IUserSwitchObserver) args[0]);
                        return null;
                    case "killUid":
                        // killUid's first two arguments, appId then userId.
                        killedUids.add(args[0] + "/" + args[1]);
                        return null;
                    default:
                        try {
                            return method.invoke(ShadowActivityManagerNative.getDefault(), args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the underlying exception instead of the reflection wrapper,
                            // so callers see what the real call threw.
                            throw e.getCause();
                        }
                }
            });

    @Implementation
    protected static IActivityManager getService() {
        return HOST;
    }

    @Implementation
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        // One entry, with this JVM's pid; the app's main process is never listed.
        return Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                "com.oplus.athena:systemservice", Process.myPid(), new String[] {"com.oplus.athena"}));
    }
}
