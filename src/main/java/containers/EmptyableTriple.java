package containers;

import android.util.ArrayMap;

import util.callbacks.TriConsumer;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Objects;

/**
 * A two-level map from an outer key and an inner key to a value,
 * backed by nested {@link ArrayMap}s.
 * <p>
 * Note, operations are not synchronized.
 * @param <E> The type of the values in the map.
 */
public class EmptyableTriple<T, K, E> {


    /**
     * Package-private, so classes in this package can reach the backing map directly.
     */
    final Map<T, ArrayMap<K, E>> map = new ArrayMap<T, ArrayMap<K, E>>();

    public EmptyableTriple() {
    }

    public void clear() {
        map.clear();
    }

    /**
     * Walks the live backing map. An IllegalStateException is rethrown as
     * ConcurrentModificationException.
     */
    public void forEach(TriConsumer<? super T, ? super K, ? super E> action) {
        Objects.requireNonNull(action);
        for (Map.Entry<T, ArrayMap<K, E>> outer : getMap().entrySet()) {
            try {
                T t = outer.getKey();
                for (Map.Entry<K, E> inner : outer.getValue().entrySet()) {
                    K k = inner.getKey();
                    E v = inner.getValue();
                    action.accept(t, k, v);
                }
            } catch (IllegalStateException ise) {
                // this usually means the map is being concurrently modified
                throw new ConcurrentModificationException(ise);
            }
        }
    }

    /**
     * Returns the inner map for the given outer key, or null if there is none.
     */
    public ArrayMap<K, E> getBucket(T pkg) {
        return map.get(pkg);
    }

    public E get(T pkg, K uid) {

        ArrayMap<K, E> inner = map.get(pkg);
        if (inner == null) {
            return null;
        }

        return inner.get(uid);
    }

    /**
     * Returns the backing map.
     */
    public Map<T, ArrayMap<K, E>> getMap() {
        return map;
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

    public E put(T t, K uid, E data) {
        ArrayMap<K, E> inner = map.get(t);
        if (inner == null) {
            // Inner maps start small because most outer keys hold few entries.
            inner = new ArrayMap<K, E>(2);
            map.put(t, inner);
        }

        inner.put(uid, data);
        return data;
    }

    public E remove(T key1, K uid) {

        ArrayMap<K, E> bucket = map.get(key1);

        if (bucket != null) {
            E data = bucket.remove(uid);
            // An outer key disappears once its last inner entry is removed, so there are no empty
            // buckets.
            if (bucket.isEmpty()) {
                map.remove(key1);
            }

            return data;
        }

        return null;
    }

    public int size() {
        // Counts outer keys, not the total number of inner entries.
        return map.size();
    }

}
