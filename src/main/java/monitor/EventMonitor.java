package monitor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import com.oplus.athena.client.action.oplusguardelf.TrafficMonitor;
import com.oplus.athena.client.action.oplusguardelf.XmlStore;

import app.listener.ActionCallback;
import app.util2.Logger;
import athena.core.AthenaContext;
import scene.AppEventBus;

/**
 * Hands the guard-elf bus events to guard-elf's worker (oplusguardelf.EventMonitor): force-stop
 * lists (101), screen-on wakelocks (102), audio state (103), the count-restrict list (104, kept as
 * screenoff_restrict.xml), player reconfirm (105), default dialer changed (106), screen off/on (1/2,
 * screen off also samples the traffic baseline) and package added (8). init() subscribes before the
 * receivers start; events are handed on once start() has created the worker.
 */
public class EventMonitor implements ActionCallback {
    private static final String TAG = "GuardElfEvents";
    private static final EventMonitor INSTANCE = new EventMonitor();

    /**
     * volatile so bus callbacks on other threads see the worker once start() sets it.
     */
    private volatile com.oplus.athena.client.action.oplusguardelf.EventMonitor worker;

    public static EventMonitor getInstance() {
        return INSTANCE;
    }

    public void init() {
        // Subscribing here means events can arrive before start(); onAction logs and drops those.
        AppEventBus.getInstance().registerAll(this, Arrays.asList(1, 2, 8, 101, 102, 103, 104, 105, 106));
    }

    public void start() {
        worker = com.oplus.athena.client.action.oplusguardelf.EventMonitor.getInstance(
                AthenaContext.peekInstance().getContext());
    }

    private static android.content.Context context() {
        return AthenaContext.peekInstance().getContext();
    }

    @Override
    public void onAction(int event, Bundle params) {
        // Read once into a local so the whole event is handled by the same worker.
        com.oplus.athena.client.action.oplusguardelf.EventMonitor w = worker;
        if (w == null) {
            Logger.debugAssert(TAG, "not started, drop event " + event);
            return;
        }
        // A missing bundle is treated as empty, so the gets below return null or 0 instead of
        // throwing.
        Bundle data = params != null ? params : new Bundle();
        switch (event) {
            case 1:
                // screen off: a new guard cycle starts
                w.resetState();
                w.clearThisTimeLists();
                w.onScreenOffChanged(false);
                // Runs after the cycle reset, so the traffic baseline belongs to the new
                // screen-off cycle.
                TrafficMonitor.getInstance(context()).updateWifiState(context());
                break;
            case 2:
                w.onScreenOffChanged(true);
                break;
            case 8:
                String pkg = data.getString("package_name");
                if (pkg != null) {
                    w.handlePackageAdded(pkg);
                }
                break;
            case 101: {
                ArrayList<String> list = data.getStringArrayList("data");
                if (list != null) {
                    w.handleForceStopAction(list, data.getString("type"));
                }
                break;
            }
            case 102: {
                ArrayList<String> list = data.getStringArrayList("data");
                // Unlike 101 and 104, an empty list is skipped; a missing isScreenLocked reads as
                // 0, which stops the holders.
                if (list != null && !list.isEmpty()) {
                    // 1 (screen locked): put the device to sleep; 0: stop the holders
                    w.handleScreenOnWakeLocks(list, data.getInt("isScreenLocked"));
                }
                break;
            }
            case 103:
                w.checkWaitingAudioPlayers();
                break;
            case 104: {
                ArrayList<String> list = data.getStringArrayList("data");
                if (list != null) {
                    XmlStore.getInstance(context()).saveList(list, "screenoff_restrict.xml");
                }
                break;
            }
            case 105:
                // PkgName is passed on as is, null included.
                w.handleReconfirmPlayer(data.getString("PkgName"));
                break;
            case 106:
                w.cleanupMonitorList();
                break;
            default:
                break;
        }
    }
}
