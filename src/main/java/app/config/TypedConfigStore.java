/*
 * Holds typed configuration values in five ValueStore maps, one per type, so the same key can hold
 * an int and a String at once. Reads and writes go through ValueStore, which ignores empty keys
 * and locks its own map for each call. Equality and hash code come from the contents of the five
 * maps.
 */
package app.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 支持类型的配置集合
 */

public class TypedConfigStore {
    /**
     * One store per type, so put and get calls on different types never touch each other's
     * entries.
     */
    private final ValueStore<Integer> intStore = new ValueStore<>();
    private final ValueStore<Long> longStore = new ValueStore<>();
    private final ValueStore<Float> floatStore = new ValueStore<>();
    private final ValueStore<Boolean> boolStore = new ValueStore<>();
    private final ValueStore<String> stringStore = new ValueStore<>();

    /**
     * Each store is cleared under its own lock, one after another, so the five are not cleared as
     * a single step.
     */
    public void clear() {
        intStore.clear();
        longStore.clear();
        floatStore.clear();
        boolStore.clear();
        stringStore.clear();
    }

    /**
     * Prints int, long, float, boolean and string entries in that order, each block sorted by key,
     * with no headers between them.
     */
    public void dump(PrintWriter pw) {
        intStore.dump(pw);
        longStore.dump(pw);
        floatStore.dump(pw);
        boolStore.dump(pw);
        stringStore.dump(pw);
    }

    /**
     * Unboxes the stored Integer; defValue is returned for an empty key or an absent entry.
     */
    public int getInt(String key, int defValue) {
        return intStore.get(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return longStore.get(key, defValue);
    }

    public String getString(String key, String defValue) {
        return stringStore.get(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return boolStore.get(key, defValue);
    }

    public void putInt(String key, int value) {
        intStore.put(key, value);
    }

    public void putLong(String key, long value) {
        longStore.put(key, value);
    }

    public void putFloat(String key, float value) {
        floatStore.put(key, value);
    }

    public void putString(String key, String value) {
        stringStore.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        boolStore.put(key, value);
    }

    /**
     * Compares the five maps by content; the getClass check makes a subclass instance unequal even
     * with the same data.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() != TypedConfigStore.class) {
            return false;
        }
        TypedConfigStore other = (TypedConfigStore) obj;
        return (this.intStore.values.equals(other.intStore.values)
                && this.longStore.values.equals(other.longStore.values)
                && this.floatStore.values.equals(other.floatStore.values)
                && this.boolStore.values.equals(other.boolStore.values)
                && this.stringStore.values.equals(other.stringStore.values));

    }


    /**
     * Hashes the same five maps that equals compares, so equal stores give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(intStore.values, longStore.values, floatStore.values, boolStore.values, stringStore.values);
    }

    /**
     * Wraps an ArrayMap, which has no locking of its own, and synchronizes every access on that
     * map.
     */
    private static class ValueStore<T> {
        private final Map<String, T> values = new ArrayMap<>();

        public void clear() {
            synchronized (values) {
                values.clear();
            }
        }

        /**
         * Copies and sorts the keys so output is alphabetical, e.g. "a = 1" before "b = 2"; an
         * empty store prints nothing.
         */
        public void dump(PrintWriter pw) {
            synchronized (values) {

                if (values.isEmpty()) {
                    return;
                }
                Set<String> keys = values.keySet();
                List<String> keysList = new ArrayList<>(keys);
                Collections.sort(keysList);

                for (String key : keysList) {
                    pw.println(key + " = " + values.get(key));
                }
            }
        }

        /**
         * A null or empty key returns def without taking the lock; otherwise def is returned when
         * the key is absent.
         */
        public T get(String key, T def) {
            if (!TextUtils.isEmpty(key)) {
                synchronized (values) {
                    return values.getOrDefault(key, def);
                }
            }
            return def;
        }

        /**
         * Null or empty keys are dropped without a log; an existing key is overwritten with the
         * new value.
         */
        public void put(String key, T val) {
            if (!TextUtils.isEmpty(key)) {
                synchronized (values) {
                    values.put(key, val);
                }
            }
        }
    }
}
