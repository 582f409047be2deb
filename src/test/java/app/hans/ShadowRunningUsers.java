package app.hans;

import android.app.ActivityManager;
import android.app.IActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Stands in for the host's activity manager service (ActivityManager.getService()) in the app's
 * process where Robolectric's answers nothing: the running users are user 0. Every other call,
 * and the app's own process list, is Robolectric's.
 */
@Implements(ActivityManager.class)
public class ShadowRunningUsers extends ShadowActivityManager {
    private static final IActivityManager HOST = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                // Only getRunningUserIds is answered here, always with user 0 alone. Every other
                // method goes on to Robolectric's default service.
                if ("getRunningUserIds".equals(method.getName())) {
                    return new int[] {0};
                }
                try {
                    return method.invoke(ShadowActivityManagerNative.getDefault(), args);
                } catch (InvocationTargetException e) {
                    // Rethrows what the target threw, so callers see the service's own exception
                    // and not the reflection wrapper.
                    throw e.getCause();
                }
            });

    @Implementation
    protected static IActivityManager getService() {
        return HOST;
    }
}
