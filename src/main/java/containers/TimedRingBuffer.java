/*
 * Keeps a growable circular queue of values, each tagged with a long time, in insertion order.
 * head is the physical slot of the oldest entry, tail is the slot for the next add, and count is
 * the number held; index maps a logical position, counted from the oldest, to a slot. add doubles
 * the arrays when full, dropBefore discards older entries against a cutoff, and toString reports
 * how long each value lasted until the next one.
 */
package containers;

import android.os.SystemClock;

import com.android.internal.util.Preconditions;

import java.lang.reflect.Array;

public class TimedRingBuffer<T> {
    private int head, tail, count;
    private int capacity;
    private T[] values;
    private long[] times;
    private Class<T> type;

    public TimedRingBuffer(Class<T> type, int capacity) {
        Preconditions.checkArgumentPositive(capacity, "A RingBuffer cannot have invalid capacity: " + capacity);
        this.capacity = capacity;
        this.values = (T[]) Array.newInstance(type, capacity);
        this.times = new long[this.capacity];
        this.type = type;
    }

    private int index(int number) {
        // Only positions 0 to count-1 are valid; any other position throws, even if the slot
        // exists in the array.
        if (number >= count || number < 0) {
            throw new ArrayIndexOutOfBoundsException(number);
        }
        number += head;

        if (number >= capacity) {
            number -= capacity;
        }
        return number;
    }

    public long getTime(int key) {
        return times[index(key)];
    }

    public T getValue(int key) {
        return values[index(key)];
    }

    /**
     * Removes all values except the value of the event immediately on or before.
     * So a time of currentTime will remove everything in history.
     */
    public void dropBefore(long cutoff) {
        if (count == 0) return;
        while (count > 1) {
            int nextHead = head + 1;
            if (nextHead >= capacity) nextHead -= capacity;
            if (times[nextHead] > cutoff) break;

            head = nextHead;
            count--;
        }

        // Example: times 10, 20, 30 with cutoff 25 drop 10, keep 20 as the entry in force at 25
        // and raise it to 25, leaving 25 and 30.
        if (times[head] < cutoff) {
            times[head] = cutoff;
        }
    }

    public void add(long key, T value) {
        // Allocate more space if needed.
        int ind = tail;
        if (count == capacity) {
            int newSize = capacity * 2;
            T[] newValues = (T[]) Array.newInstance(type, newSize);
            long[] newTimes = new long[newSize];
            // Unwraps the ring: with capacity 4 and head 2, slots 2 and 3 and then 0 and 1 go to
            // new slots 0 to 3, so the next free slot is the old capacity, 4.
            int head1Size = capacity - head;
            System.arraycopy(values, head, newValues, 0, head1Size);
            System.arraycopy(times, head, newTimes, 0, head1Size);
            if (head != 0) {
                int head2Size = (head);
                System.arraycopy(values, 0, newValues, head1Size, head2Size);
                System.arraycopy(times, 0, newTimes, head1Size, head2Size);
            }
            values = newValues;
            times = newTimes;
            ind = capacity;
            capacity = newSize;
            head = 0;
        }

        times[ind] = key;
        values[ind] = value;
        ind++;

        tail = ind;
        if (tail == capacity) tail = 0;
        count++;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[');

        for (int i = 0; i < count; i++) {
            long nextTime;
            if ((i + 1) < count) {
                nextTime = getTime(i + 1);
            } else {
                // The last value's duration runs to now on the uptime clock, so it only makes
                // sense when keys come from uptimeMillis.
                nextTime = SystemClock.uptimeMillis();
            }
            if (i != 0) b.append(", ");
            b.append(getValue(i));
            b.append(" / ");
            b.append(nextTime - getTime(i));
            b.append("ms");
        }
        b.append(']');

        return b.toString();
    }
}
