/*
 * Holds configuration maps in memory, one TypedCache per value type, each mapping a category name
 * to a key-to-value map. A putXMap call stores the map and then calls notifyListeners for that
 * category, which invokes each still-reachable listener registered through addListener. One
 * category name can hold a map in several type caches at once, and a put into any of them fires
 * the same listeners. Readers get the stored map object itself from getXMap, and clearAll drops
 * the data but keeps every listener registration.
 */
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

/**
 * 按类型在内存中保存各分类的配置表，更新时通知该分类的监听者。
 */
public class ConfigStore2 {
    /**
     * Maps a category to its weakly held listeners: a listener stays registered only while
     * something else holds a strong reference to it, and cleared entries are pruned during
     * notifyListeners.
     */
    @VisibleForTesting
    final Map<String, List<WeakReference<ClearConfigHelper.ConfigListener>>> listeners = new ArrayMap();
    private final TypedCache<Boolean> booleanCache = new TypedCache<>();
    private final TypedCache<Float> floatCache = new TypedCache<>();
    private final TypedCache<Integer> intCache = new TypedCache<>();
    private final TypedCache<Long> longCache = new TypedCache<>();
    private final TypedCache<String> stringCache = new TypedCache<>();

    /**
     * Category-to-map table for one value type; every read and write locks on the inner map, so
     * the five caches lock independently of each other.
     */
    private static class TypedCache<T> {
        private final Map<String, Map<String, T>> map;

        private TypedCache() {
            this.map = new ArrayMap();
        }

        /**
         * Prints one line per category in sorted name order, as the category, " = ", then the
         * map's toString; a null writer or an empty cache prints nothing.
         */
        public void dump(PrintWriter pw) {
            if (pw == null) {
                return;
            }
            synchronized (this.map) {
                if (this.map.isEmpty()) {
                    return;
                }
                List<String> keys = new ArrayList<>(this.map.keySet());
                Collections.sort(keys);
                for (String key : keys) {
                    pw.println(key + " = " + this.map.get(key));
                }
            }
        }

        public void clear() {
            synchronized (this.map) {
                this.map.clear();
            }
        }

        /**
         * Returns defaultVal for a null or empty category and for a category never put or since
         * cleared; otherwise it returns the stored map instance itself.
         */
        public Map<String, T> get(String category, Map<String, T> defaultVal) {
            if (TextUtils.isEmpty(category)) {
                return defaultVal;
            }
            synchronized (this.map) {
                return this.map.getOrDefault(category, defaultVal);
            }
        }

        /**
         * An empty category or a null map is ignored without a log, so null is never stored and
         * later returned in place of defaultVal.
         */
        public void put(String category, Map<String, T> map) {
            if (!TextUtils.isEmpty(category) && map != null) {
                synchronized (this.map) {
                    this.map.put(category, map);
                }
            }
        }
    }

    public void clearAll() {
        this.intCache.clear();
        this.longCache.clear();
        this.floatCache.clear();
        this.booleanCache.clear();
        this.stringCache.clear();
    }

    /**
     * Writes the caches in the fixed order integer, long, float, boolean, string, with no header
     * between them, so one category may appear in several sections.
     */
    public void dump(PrintWriter pw) {
        this.intCache.dump(pw);
        this.longCache.dump(pw);
        this.floatCache.dump(pw);
        this.booleanCache.dump(pw);
        this.stringCache.dump(pw);
    }

    public Map<String, Integer> getIntegerMap(String category, Map<String, Integer> defaultValue) {
        return this.intCache.get(category, defaultValue);
    }

    public Map<String, Long> getLongMap(String category, Map<String, Long> defaultValue) {
        return this.longCache.get(category, defaultValue);
    }

    public Map<String, String> getStringMap(String category, Map<String, String> defaultValue) {
        return this.stringCache.get(category, defaultValue);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o.getClass() != ConfigStore2.class) {
            return false;
        }
        ConfigStore2 that = (ConfigStore2) o;
        if (this.intCache.equals(that.intCache)
                && this.longCache.equals(that.longCache)
                && this.floatCache.equals(that.floatCache)
                && this.booleanCache.equals(that.booleanCache)
                && this.stringCache.equals(that.stringCache)) {
            return true;
        }
        return false;
    }

    /**
     * Adds a listener for a category; it is held weakly and fires on every put under that
     * category.
     */
    public void addListener(String key, ClearConfigHelper.ConfigListener listener) {
        // Registering the same listener twice adds two references, so it is then called twice on
        // each put to that category.
        if (TextUtils.isEmpty(key) || listener == null) {
            return;
        }
        synchronized (this.listeners) {
            this.listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(new WeakReference<>(listener));
        }
    }

    public void notifyListeners(String key) {
        if (TextUtils.isEmpty(key)) {
            Logger.error("ConfigureHelper", "notifyConfigMapUpdate key is null");
            return;
        }
        synchronized (this.listeners) {
            List<WeakReference<ClearConfigHelper.ConfigListener>> listeners = this.listeners.get(key);
            if (listeners == null) {
                return;
            }
            // Indexes the list directly and re-reads its size on each pass, so entries can be
            // removed while walking it; listeners run while the listeners lock is held.
            for (int i = 0; i < listeners.size(); i++) {
                ClearConfigHelper.ConfigListener configListener = listeners.get(i).get();
                if (configListener != null) {
                    configListener.accept(key);
                } else {
                    // drop listeners that have been garbage collected
                    listeners.remove(i);
                    // Step back so the element shifted into slot i is not skipped: with [A, dead,
                    // B], removing at 1 leaves [A, B], i drops to 0 and then rises to 1, reaching
                    // B.
                    i--;
                }
            }
        }
    }

    /**
     * An empty category does nothing, while a null map stores nothing yet still notifies that
     * category's listeners; the other put methods behave the same way.
     */
    public void putBooleanMap(String category, Map<String, Boolean> map) {
        if (!TextUtils.isEmpty(category)) {
            this.booleanCache.put(category, map);
            notifyListeners(category);
        }
    }

    public void putFloatMap(String category, Map<String, Float> map) {
        if (!TextUtils.isEmpty(category)) {
            this.floatCache.put(category, map);
            notifyListeners(category);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.intCache.map, this.longCache.map, this.floatCache.map, this.booleanCache.map, this.stringCache.map);
    }

    public void putIntegerMap(String category, Map<String, Integer> map) {
        if (!TextUtils.isEmpty(category)) {
            this.intCache.put(category, map);
            notifyListeners(category);
        }
    }

    public void putLongMap(String category, Map<String, Long> map) {
        if (!TextUtils.isEmpty(category)) {
            this.longCache.put(category, map);
            notifyListeners(category);
        }
    }

    public void putStringMap(String category, Map<String, String> map) {
        if (!TextUtils.isEmpty(category)) {
            this.stringCache.put(category, map);
            notifyListeners(category);
        }
    }
}
