/*
 * Stores values under a pair of a string key and an int key, with one SparseArray bucket per
 * string key held in an ArrayMap. Every lookup finds the string key's bucket first; put creates a
 * bucket on demand and remove deletes a bucket once it empties. As a result, size and isEmpty
 * count the string keys that still hold a value, unless the map from getMap is changed directly.
 */
package containers;

import android.util.ArrayMap;
import android.util.SparseArray;

import util.callbacks.TriConsumer;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Objects;

/**
 * A two-level map from a string key and an int key to a value,
 * backed by {@link ArrayMap} and {@link SparseArray}.
 * <p>
 * Note, operations are not synchronized.
 * @param <E> The type of the values in the map.
 */
public class Emptyable<E> {

    private final Map<String, SparseArray<E>> map = new ArrayMap<>();

    public Emptyable() {
    }

    /**
     * A null source gives an empty map; values are shared by reference, not cloned.
     */
    public Emptyable(Emptyable<E> other) {
        this();
        if (other != null) {
            putAll(other);
        }
    }

    public void clear() {
        map.clear();
    }

    public boolean contains(String pkg, int uid) {

        SparseArray<E> bucket = map.get(pkg);

        if (bucket == null) {
            return false;
        }

        return bucket.contains(uid);
    }

    public void forEach(TriConsumer<String, Integer, ? super E> action) {
        Objects.requireNonNull(action);
        for (Map.Entry<String, SparseArray<E>> outer : getMap().entrySet()) {
            try {
                String s = outer.getKey();
                SparseArray<E> inner = outer.getValue();
                for (int i = 0; i < inner.size(); i++) {
                    int k = inner.keyAt(i);
                    E v = inner.valueAt(i);
                    action.accept(s, k, v);
                }
            } catch (IllegalStateException ise) {
                // this usually means the map is being concurrently modified
                throw new ConcurrentModificationException(ise);
            }
        }
    }

    public E get(String pkg, int uid) {

        SparseArray<E> inner = map.get(pkg);
        if (inner == null) {
            return null;
        }

        return inner.get(uid);
    }

    /**
     * Returns the backing map.
     */
    public Map<String, SparseArray<E>> getMap() {
        return map;
    }

    /**
     * A stored null counts as absent, so it also yields defValue.
     */
    public E getOrDefault(String pkg, int uid, E defValue) {
        E ret = get(pkg, uid);
        return ret != null ? ret : defValue;
    }

    public boolean isEmpty() {
        // True when no string key has a bucket; see size.
        return size() <= 0;
    }

    /**
     * Returns the value just stored, not the one it replaced; a new bucket starts with room for 2
     * int keys.
     */
    public E put(String pkg, int uid, E data) {
        SparseArray<E> inner = map.get(pkg);
        if (inner == null) {
            inner = new SparseArray<>(2);
            map.put(pkg, inner);
        }

        inner.put(uid, data);
        return data;
    }

    public void putAll(Emptyable<E> other) {

        if (other == null || other.isEmpty()) {
            return;
        }

        for (Map.Entry<String, SparseArray<E>> outer : other.getMap().entrySet()) {

            String pkg = outer.getKey();
            SparseArray<E> inner = outer.getValue();

            for (int i = 0; i < inner.size(); i++) {
                int uid = inner.keyAt(i);
                E data = inner.valueAt(i);
                put(pkg, uid, data);
            }
        }
    }

    public E remove(String pkg, int uid) {

        SparseArray<E> bucket = map.get(pkg);

        if (bucket != null) {
            E data = bucket.removeReturnOld(uid);
            // Dropping the emptied bucket keeps size and isEmpty from counting a string key that
            // has no values left.
            if (bucket.size() == 0) {
                map.remove(pkg);
            }

            return data;
        }

        return null;
    }

    public int size() {
        // Counts string keys, not pairs: entries (a, 1) and (a, 2) give 1.
        return map.size();
    }

}
