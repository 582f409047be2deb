/*
 * Keeps key-value entries in a doubly linked list in insertion order, and finds keys by a linear
 * scan with equals. Entries enter through putIfAbsent and leave through remove. Before remove
 * unlinks a node, it tells every registered live iterator about it, so each iterator can move its
 * own position while the node's prev and next links still point into the list. Ascending,
 * descending and forward iterators are all registered when created, including the ones that
 * equals, hashCode and toString create internally.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * First and oldest entry, or null when empty; addNode and remove keep head and tail either
     * both null or both non-null.
     */
    Node2<K, V> head;
    private Node2<K, V> tail;
    // Live iterators, held weakly, that are told about removed nodes
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Kept in step with the list by addNode and remove, so size() needs no walk.
     */
    private int count = 0;

    /**
     * Null when the map is empty; otherwise the earliest-added entry not yet removed.
     */
    public Map.Entry<K, V> eldest() {
        return head;
    }

    /**
     * Walks from head and returns the first node whose key equals k, or null when none matches, so
     * the cost grows with size.
     */
    protected Node2<K, V> findNode(K k) {
        Node2<K, V> currentNode = head;
        while (currentNode != null) {
            if (currentNode.key.equals(k)) {
                break;
            }
            currentNode = currentNode.next;
        }
        return currentNode;
    }

    /**
     * Unlike iterator(), the returned iterator reads links at call time, so it also reaches
     * entries appended after it was created.
     */
    public IterableLinkedMap<K, V>.ForwardIterator forwardIterator() {
        ForwardIterator forwardIterator = new ForwardIterator();
        iterators.put(forwardIterator, false);
        return forwardIterator;
    }

    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Starts at the current tail and stops at the head captured here, following prev links.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> descendingIterator = new DescendingIterator<>(tail, head);
        iterators.put(descendingIterator, false);
        return descendingIterator;
    }

    /**
     * Appends at the tail without checking for an existing key, which is putIfAbsent's job; on an
     * empty list the new node becomes both head and tail.
     */
    protected Node2<K, V> addNode(K k, V v) {
        Node2<K, V> node = new Node2<K, V>(k, v);
        this.count++;
        if (this.tail == null) {
            this.head = node;
            this.tail = node;
            return node;
        }
        this.tail.next = node;
        node.prev = this.tail;
        this.tail = node;
        return node;
    }

    public int size() {
        return this.count;
    }

    /**
     * Equal only when both hold equal entries in the same order, so [a=1, b=2] differs from [b=2,
     * a=1] even though their hash codes match.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IterableLinkedMap)) {
            return false;
        }
        IterableLinkedMap iterableLinkedMap = (IterableLinkedMap) obj;
        if (size() != iterableLinkedMap.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> it = iterator();
        Iterator otherIt = iterableLinkedMap.iterator();
        while (it.hasNext() && otherIt.hasNext()) {
            Map.Entry<K, V> next = it.next();
            Object otherNext = otherIt.next();
            if ((next == null && otherNext != null) || (next != null && !next.equals(otherNext))) {
                return false;
            }
        }
        return !it.hasNext() && !otherIt.hasNext();
    }

    /**
     * Sums entry hashes, so the result does not depend on order and is the same for any two maps
     * that equals finds equal.
     */
    public int hashCode() {
        int i = 0;
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            i += it.next().hashCode();
        }
        return i;
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Walks from head to the tail captured now, so entries appended afterwards are not returned by
     * this iterator.
     */
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> ascendingIterator = new AscendingIterator<>(head, tail);
        iterators.put(ascendingIterator, false);
        return ascendingIterator;
    }

    /**
     * Serves as both map entry and list link; setValue always throws, so a value changes only by
     * removing the key and adding it again.
     */
    static class Node2<K, V> implements Map.Entry<K, V> {
        @Override // java.util.Map.Entry
        public K getKey() {
            return key;
        }

        @Override // java.util.Map.Entry
        public V getValue() {
            return value;
        }

        @Override // java.util.Map.Entry
        public V setValue(V object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node2)) {
                return false;
            }
            Node2 other = (Node2) obj;
            return this.key.equals(other.key) && this.value.equals(other.value);
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        final K key;
        Node2<K, V> next;
        Node2<K, V> prev;
        final V value;

        Node2(K k, V v) {
            this.key = k;
            this.value = v;
        }
    }

    /**
     * stepEnd returns prev, so when the end node is removed the stop point moves one step back
     * toward the start.
     */
    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {
        AscendingIterator(Node2<K, V> start, Node2<K, V> end) {
            super(start, end);
        }

        @Override
        Node2<K, V> stepEnd(Node2<K, V> node) {
            return node.prev;
        }

        @Override
        Node2<K, V> stepNext(Node2<K, V> node) {
            return node.next;
        }
    }

    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {
        DescendingIterator(Node2<K, V> start, Node2<K, V> end) {
            super(start, end);
        }

        @Override
        Node2<K, V> stepEnd(Node2<K, V> node) {
            return node.next;
        }

        @Override
        Node2<K, V> stepNext(Node2<K, V> node) {
            return node.prev;
        }
    }

    // Walks from a start node to an end node and stays valid when nodes are removed
    private abstract static class LinkedIterator<K, V> implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        Node2<K, V> end;
        /**
         * The node that next() returns next, or null once the walk is finished.
         */
        Node2<K, V> nextNode;

        abstract Node2<K, V> stepEnd(Node2<K, V> node);

        abstract Node2<K, V> stepNext(Node2<K, V> node);

        LinkedIterator(Node2<K, V> start, Node2<K, V> end) {
            this.end = end;
            this.nextNode = start;
        }

        /**
         * Reaching end, or having no end at all, finishes the walk; otherwise it takes one step
         * toward end.
         */
        private Node2<K, V> computeNext() {
            Node2<K, V> current = this.nextNode;
            Node2<K, V> last = this.end;
            if (current == last || last == null) {
                return null;
            }
            return stepNext(current);
        }

        @Override
        public void onRemoved(Node2<K, V> removed) {
            Node2<K, V> last = this.end;
            if (last == removed && removed == this.nextNode) {
                this.end = null;
                this.nextNode = null;
            }
            if (this.end == removed) {
                this.end = stepEnd(removed);
            }
            if (this.nextNode == removed) {
                this.nextNode = computeNext();
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            Node2<K, V> current = this.nextNode;
            this.nextNode = computeNext();
            return current;
        }

        @Override
        public boolean hasNext() {
            return this.nextNode != null;
        }
    }

    /**
     * Leaves an existing entry untouched and returns its value; otherwise appends k=v at the tail
     * and returns null.
     */
    public V putIfAbsent(K k, V v) {
        Node2<K, V> findNode = findNode(k);
        if (findNode != null) {
            return findNode.value;
        }
        addNode(k, v);
        return null;
    }


    public V remove(K k) {
        Node2<K, V> findNode = findNode(k);
        if (findNode == null) {
            return null;
        }
        this.count--;
        // Listeners run before the unlinking below because they step from the removed node through
        // its prev and next links, which are still intact here.
        if (!this.iterators.isEmpty()) {
            Iterator<NodeRemovalListener<K, V>> it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                it.next().onRemoved(findNode);
            }
        }
        Node2<K, V> prev = findNode.prev;
        if (prev != null) {
            prev.next = findNode.next;
        } else {
            this.head = findNode.next;
        }
        Node2<K, V> next = findNode.next;
        if (next != null) {
            next.prev = findNode.prev;
        } else {
            this.tail = findNode.prev;
        }
        findNode.next = null;
        findNode.prev = null;
        return findNode.value;
    }

    /**
     * cursor is the last node returned; beforeStart means nothing has been returned yet, so next()
     * starts at head.
     */
    private class ForwardIterator implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        private boolean beforeStart = true;
        private Node2<K, V> cursor;

        ForwardIterator() {
        }

        @Override
        public void onRemoved(Node2<K, V> removed) {
            // When the last-returned node is removed, the cursor falls back to its predecessor, or
            // to before-start if it was the head, so the following next() returns the node that
            // came after it.
            if (removed == this.cursor) {
                this.cursor = removed.prev;
                this.beforeStart = this.cursor == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (this.beforeStart) {
                return IterableLinkedMap.this.head != null;
            }
            Node2<K, V> current = this.cursor;
            // Reads cursor.next at call time, so a node appended after the cursor reached the tail
            // is still found.
            return (current == null || current.next == null) ? false : true;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.cursor = IterableLinkedMap.this.head;
            } else {
                Node2<K, V> current = this.cursor;
                this.cursor = current != null ? current.next : null;
            }
            return this.cursor;
        }
    }

    interface NodeRemovalListener<K, V> {
        void onRemoved(Node2<K, V> node);
    }


}
