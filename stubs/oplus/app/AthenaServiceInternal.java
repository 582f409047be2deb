// Stand-in for the device's oplus.app.AthenaServiceInternal: the local-service type the athena system service publishes for system_server components (the code answers every call).
package oplus.app;

import android.os.Bundle;

public abstract class AthenaServiceInternal {
    public abstract boolean transact(int code, Bundle params, Bundle result, int flags);

    public abstract void notifyDateChanged();

    public abstract void notifyProcessDied(int pid, int uid);

    public abstract void notifyUidActive(int uid);

    public abstract void notifyUidGone(int uid, boolean disabled);

    public abstract void notifyUidIdle(int uid, boolean disabled);

    public abstract void notifyForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities);

    public abstract void notifyScreenStatusChanged(boolean isScreenOn);

    public abstract void notifyTaskRemoved(int taskId);

    public abstract void notifyWallPaperChanged(Bundle params);

    public abstract void notifyTopAppChanged(Bundle topApp);

    public abstract void notifyPipStatusChanged(Bundle params);

    public abstract void notifyPackageStatusChanged(Bundle packageStatusInfo);

    public abstract void notifyFgServiceStatusChanged(Bundle foregroundServiceInfo);
}
