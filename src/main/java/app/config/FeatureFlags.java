package app.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * to control the feature flags of module.
 */
public class FeatureFlags {
    /**
     * Holds typed feature flag states
     * @param <T> type for feature flag value
     */
    private static class TypedMap<T> {
        /**
         * Every access locks on this map, since ArrayMap is not thread-safe.
         */
        private final Map<String, T> entries = new ArrayMap<>();

        /**
         * resets all entries to an empty set of mappings.
         */
        public void clear() {
            synchronized (entries) {
                entries.clear();
            }
        }

        /**
         * dumps the internal state of this store for debugging
         *
         * @param pw PrintWriter to write output to
         */
        public void dump(PrintWriter pw) {
            synchronized (entries) {
                if (entries.isEmpty()) {
                    return;
                }

                Set<String> entrySet = entries.keySet();
                List<String> sortedEntrys = new ArrayList<String>(entrySet);
                Collections.sort(sortedEntrys);

                for (String key : sortedEntrys) {
                    pw.println("feature: " + key + " = " + entries.get(key));
                }
            }
        }

        /**
         * retrieves a value from the store
         *
         * @param id value key
         * @param def default value to return if {@code id} doesn't exist
         * @return stored value or {@code def}
         */
        public T get(String id, T def) {
            // An empty or null id never reaches the map and always yields def.
            if (!TextUtils.isEmpty(id)) {
                synchronized (entries) {
                    // Returns def also when the key is present with a null value? No: getOrDefault
                    // returns def only when the key is absent.
                    return entries.getOrDefault(id, def);
                }
            }
            return def;
        }

        /**
         * adds a feature flag value to the store
         *
         * @param id value key
         * @param value new feature flag value
         */
        public void put(String id, T value) {
            if (!TextUtils.isEmpty(id)) {
                synchronized (entries) {
                    entries.put(id, value);
                }
            }
        }
    }

    private final TypedMap<Boolean> flags = new TypedMap<>();

    public void clear() {
        flags.clear();
    }

    public void dump(PrintWriter pw) {
        flags.dump(pw);
    }

    public boolean getBoolean(String id, boolean defaultValue) {
        return flags.get(id, defaultValue);
    }

    public void setBoolean(String id, boolean value) {
        flags.put(id, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() != FeatureFlags.class) {
            return false;
        }

        final FeatureFlags other = (FeatureFlags) obj;

        // TypedMap does not override equals, so this compares references and two different
        // FeatureFlags are equal only if they share the same map object.
        return this.flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.entries.hashCode();
    }
}
