package containers;

import com.android.internal.util.Preconditions;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Fixed-capacity circular buffer that overwrites the oldest item when full.
 */
public class RingBuffer<T> {
    /**
     * Total number of adds since the last clear. The slot for each write is writeCount modulo
     * capacity.
     */
    private long writeCount = 0;
    private int capacity;
    private T[] buffer;
    private final Class<T> type;

    /** Create a new RingBuffer with the supplied capacity. */
    @SuppressWarnings("unchecked")
    public RingBuffer(Class<T> type, int capacity) {
        Preconditions.checkArgumentPositive(capacity, "A RingBuffer cannot have invalid capacity: " + capacity);
        this.type = type;
        buffer = (T[]) Array.newInstance(type, capacity);
        this.capacity = capacity;
    }

    private int index(long number) {
        return (int) Math.abs(number % (capacity));
    }

    /** Add the supplied item to the end of the ring */
    public void add(T obj) {
        // Restarts at zero before the count can overflow, which drops all current contents.
        if (writeCount == Long.MAX_VALUE) clear();

        buffer[index(writeCount++)] = obj;
    }

    public void clear() {
        // Only the first size() slots are ever written since the last reset, so clearing them is
        // enough.
        for (int i = 0; i < size(); i++) {
            buffer[i] = null;
        }
        writeCount = 0;
    }

    public int getCapacity() { return capacity; }

    public long getWriteCount() { return writeCount; }

    /** Get the most recently added item */
    public T peek() {
        if (size() <= 0) {
            return null;
        } else {
            return size() > 0 ? buffer[index(writeCount - 1)] : null;
        }
    }

    /**
     * Get an array of the most recently added items.
     * <p>Element {@code length-1} is the most recent, {@code length-2} is the next most recent, ..., {@code 0} is the oldest of them.
     */
    @SuppressWarnings("unchecked")
    public T[] latest(int number) {
        // Non-positive counts return null, and larger ones are capped at size(). With capacity 4
        // after 6 adds, latest(2) returns items 5 and 6 from slots 0 and 1.
        if (!(number > 0)) {
            return null;
        }
        if (number >= size()) {
            number = this.size();
        }
        T[] ret = Arrays.copyOf(buffer, number, (Class<? extends T[]>) this.buffer.getClass());
        long c = writeCount - 1;

        for (int i = ret.length - 1; i >= 0; i--) {
            ret[i] = buffer[index(c--)];
        }

        return ret;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isFull() {
        return size() == capacity;
    }

    /**
     * Change the size of the RingBuffer.
     * <p>
     * Discard older inputs if necessary.  Requires an allocation.  Will not
     * resize if capacity matches, or capacity is zero.
     */
    @SuppressWarnings("unchecked")
    public void resize(int capacity) {
        if ((this.capacity == capacity) || (capacity == 0)) {
            return;
        }

        // A negative capacity fails in Array.newInstance.
        T[] tempBuffer = (T[]) Array.newInstance(type, capacity);
        long wCount2 = writeCount - 1;

        // Copies the newest min(size, capacity) items into slots 0..n-1 in order, so writeCount =
        // n keeps the index arithmetic valid.
        for (int i = Math.min(size(), capacity) - 1; (i >= 0) && (wCount2 >= 0); i--) {
            tempBuffer[i] = buffer[index(wCount2--)];
        }

        writeCount = Math.min(size(), capacity);
        this.capacity = capacity;
        buffer = tempBuffer;
    }

    /** Get the number of items currently in the ring. */
    public int size() {
        return (int) Math.min(capacity, writeCount);
    }

    /**
     * Returns an array from oldest to newest element.
     * <p>
     * Element {@code 0} is the oldest, ..., {@code length-1} is the newest.
     */
    @SuppressWarnings("unchecked")
    public T[] toArray() {
        T[] ret = Arrays.copyOf(buffer, size(), (Class<? extends T[]>) buffer.getClass());
        long c = writeCount - 1;

        for (int i = ret.length - 1; i >= 0; i--) {
            ret[i] = buffer[index(c--)];
        }

        return ret;
    }

}
