package app.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.clear.ClearConfigHelper;
import app.util2.Logger;

import com.android.internal.annotations.VisibleForTesting;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigStore {
    /***
     * holds typed lists
     *
     * @param <T> type of list parameter (int, float, etc)
     */
    private static class TypedListCache<T> {
        /**
         * All reads and writes lock on this map because ArrayMap is not thread-safe.
         */
        private final Map<String, List<T>> values = new ArrayMap<>();

        /***
         * resets all entries to an empty set of mappings.
         */
        public void clear() {
            synchronized (values) {
                values.clear();
            }
        }

        /***
         * dumps the internal state of this store for debugging
         *
         * @param pw PrintWriter to write output to
         */
        public void dump(PrintWriter pw) {
            synchronized (values) {
                if (values.isEmpty()) {
                    return;
                }

                Set<String>  entrySet = values.keySet();
                List<String> sortedEntrys = new ArrayList<String>(entrySet);
                Collections.sort(sortedEntrys);

                for (String key: sortedEntrys) {
                    pw.println(key + " = " + values.get(key));
                }
            }
        }

        /***
         * retrieves a stored list
         *
         * @param id list key
         * @param def default list to return if {@code id} is not found
         * @return stored list or {@code def} if {@code id} not found
         */
        public List<T> get2(String id, List<T> def) {
            if (!TextUtils.isEmpty(id)) {
                synchronized (values) {
                    return values.getOrDefault(id, def);
                }
            }
            return def;
        }

        /***
         * sets a list to the associated {@code id} key
         *
         * @param id list key
         * @param values list values
         */
        public void put(String id, List<T> values) {
            // A null list is ignored, so putting null never removes an existing entry.
            if (!TextUtils.isEmpty(id) && values != null) {
                synchronized (this.values) {
                    this.values.put(id, values);
                }
            }
        }
    }

    private final TypedListCache<Integer> intCache     = new TypedListCache<>();
    private final TypedListCache<Long>    longCache    = new TypedListCache<>();
    private final TypedListCache<Float>   floatCache   = new TypedListCache<>();
    private final TypedListCache<Boolean> booleanCache = new TypedListCache<>();
    private final TypedListCache<String>  stringCache =  new TypedListCache<>();

    @VisibleForTesting
    final Map<String, List<WeakReference<ClearConfigHelper.ConfigListener>>> listeners = new ArrayMap<>();

    /***
     * clears all stores
     */
    public void clear() {
        intCache.clear();
        longCache.clear();
        floatCache.clear();
        booleanCache.clear();
        stringCache.clear();
    }

    /***
     * dumps internal state
     *
     * @param pw PrintWriter to write output to
     */
    public void dump(PrintWriter pw) {
        intCache.dump(pw);
        longCache.dump(pw);
        floatCache.dump(pw);
        booleanCache.dump(pw);
        stringCache.dump(pw);
    }

    /***
     * retrieves an int list
     *
     * @param id list key
     * @param def default value returned if {@code id} not found
     * @return stored value or {@code def} is not found
     */
    public List<Integer> getIntList(String id, List<Integer> def) {
        return intCache.get2(id, def);
    }

    public List<String> getStringList(String id, List<String> def) {
        return stringCache.get2(id, def);
    }

    /***
     * adds a listener for {@code eventKey}; it is held weakly and fires on every put under that key.
     */
    public void addListener(String eventKey, ClearConfigHelper.ConfigListener listener) {
        if (TextUtils.isEmpty(eventKey) || listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.computeIfAbsent(eventKey, k -> new ArrayList<>()).add(new WeakReference<>(listener));
        }
    }

    /***
     * notify listener from eventKey.
     *
     * @param eventKey listener event
     */
    public void notifyListeners(String eventKey) {
        if (TextUtils.isEmpty(eventKey)) {
            Logger.error("ConfigureHelper", "notifyConfigListUpdate key is null");
            return;
        }
        // Listeners run while holding the listeners lock, so a listener that blocks delays every
        // other notify and registration.
        synchronized (listeners) {
            List<WeakReference<ClearConfigHelper.ConfigListener>> observers = listeners.get(eventKey);
            if (observers == null) {
                return;
            }

            int size = observers.size();
            for (int i = 0; i < size; i++) {
                ClearConfigHelper.ConfigListener listener = observers.get(i).get();
                if (listener != null) {
                    listener.accept(eventKey);
                } else {
                    // remove WeakReference if it is null
                    observers.remove(i);
                    size--;
                    i--;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj.getClass() != ConfigStore.class) {
            return false;
        }

        ConfigStore other = (ConfigStore)obj;
        // TypedListCache has no equals override, so this compares the cache objects themselves.
        return this.intCache.equals(other.intCache) &&
                this.longCache.equals(other.longCache) &&
                this.floatCache.equals(other.floatCache) &&
                this.booleanCache.equals(other.booleanCache) &&
                this.stringCache.equals(other.stringCache);
    }

    /***
     * adds a boolean list to the store.
     *
     * @param id list key
     * @param values list values
     */
    public void putBooleanList(String id, List<Boolean>values) {
        // The listeners are notified even when values is null and the put was ignored.
        if (!TextUtils.isEmpty(id)) {
            booleanCache.put(id, values);
            notifyListeners(id);
        }
    }

    /***
     * adds a float list to the store.
     *
     * @param id list key
     * @param values list values
     */
    public void putFloatList(String id, List<Float> values) {
        if (!TextUtils.isEmpty(id)) {
            floatCache.put(id, values);
            notifyListeners(id);
        }
    }

    /***
     * adds a int list to the store.
     *
     * @param id list key
     * @param values list values
     */
    public void putIntList(String id, List<Integer> values) {
        if (!TextUtils.isEmpty(id)) {
            intCache.put(id, values);
            notifyListeners(id);
        }
    }

    public void putLongList(String id, List<Long> values) {
        if (!TextUtils.isEmpty(id)) {
            longCache.put(id, values);
            notifyListeners(id);
        }
    }

    public void putStringList(String id, List<String> values) {
        if (!TextUtils.isEmpty(id)) {
            stringCache.put(id, values);
            notifyListeners(id);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the underlying maps, which differ from what equals compares.
        return Objects.hash(intCache.values,
                longCache.values,
                floatCache.values,
                booleanCache.values,
                stringCache.values);
    }
}
