// Stand-in for the device's OplusActivityTaskManager (vendor task-manager extension): keeps what it is told and answers from that.
package android.app;

import android.os.RemoteException;

import com.oplus.app.OplusAppInfo;

import java.util.List;

/** Top apps come from the same place as OplusActivityManager's: the host's front task. */
public class OplusActivityTaskManager {
    private static final OplusActivityTaskManager INSTANCE = new OplusActivityTaskManager();

    public static OplusActivityTaskManager getInstance() {
        return INSTANCE;
    }

    public List<OplusAppInfo> getAllTopAppInfos() throws RemoteException {
        return new OplusActivityManager().getAllTopAppInfos();
    }
}
