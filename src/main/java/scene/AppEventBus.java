/*
 * Dispatches integer scene types to ActionCallback listeners. The callback table is a static map
 * from scene type to a set of callbacks, shared through the single instance. register, notifyScene
 * and unregister all lock on that table, and notifyScene calls the callbacks synchronously on the
 * caller's thread while it holds the lock.
 */
package scene;

import android.os.Bundle;
import android.util.ArrayMap;
import android.util.ArraySet;

import com.android.internal.util.ArrayUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.listener.ActionCallback;
import app.util2.Logger;

public class AppEventBus {
    private static final Map<Integer, Set<ActionCallback>> SCENE_ACTIONS = new ArrayMap<>();

    private static class InstanceHolder {
        private static final AppEventBus INSTANCE = new AppEventBus();
    }

    private AppEventBus() {
    }

    public static AppEventBus getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void registerSingle(ActionCallback action, Integer sceneType) {
        register(action, sceneType.intValue());
    }

    /**
     * Null callbacks and negative scene types are ignored; because the set is an ArraySet,
     * registering the same callback twice for one type keeps a single entry.
     */
    public void register(ActionCallback action, int sceneType) {
        if (action == null) {
            Logger.error("Scene", "action is null, do not to register");
            return;
        }
        if (sceneType < 0) {
            Logger.warn("Scene", "sceneType is " + sceneType + " less than 0, do not to register");
            return;
        }
        synchronized (SCENE_ACTIONS) {
            Set<ActionCallback> list = SCENE_ACTIONS.get(Integer.valueOf(sceneType));
            if (list == null) {
                list = new ArraySet<>();
                SCENE_ACTIONS.put(Integer.valueOf(sceneType), list);
            }
            list.add(action);
        }
    }

    /**
     * Registers the callback for each listed type through register, so negative types in the
     * collection are skipped one by one; a null or empty collection registers nothing.
     */
    public void registerAll(ActionCallback action, Collection<Integer> sceneTypes) {
        if (action == null) {
            Logger.error("Scene", "action is null, do not to register");
        } else if (ArrayUtils.isEmpty(sceneTypes)) {
            Logger.warn("Scene", "sceneTypes is null, do not to register");
        } else {
            sceneTypes.forEach(sceneType -> registerSingle(action, sceneType));
        }
    }

    /**
     * Every callback registered for the type gets the same sceneType and bundle, and an
     * unregistered type does nothing. Other threads calling register, unregister or notifyScene
     * wait until every callback has returned.
     */
    public void notifyScene(int sceneType, Bundle bundle) {
        synchronized (SCENE_ACTIONS) {
            Set<ActionCallback> list = SCENE_ACTIONS.get(Integer.valueOf(sceneType));
            if (list != null) {
                for (ActionCallback action : list) {
                    action.onAction(sceneType, bundle);
                }
            }
        }
    }

    /**
     * An unknown type or a callback that was never registered is a no-op, and a set emptied this
     * way stays in the table.
     */
    public void unregister(ActionCallback action, int sceneType) {
        synchronized (SCENE_ACTIONS) {
            Set<ActionCallback> list = SCENE_ACTIONS.get(Integer.valueOf(sceneType));
            if (list != null) {
                list.remove(action);
            }
        }
    }
}
