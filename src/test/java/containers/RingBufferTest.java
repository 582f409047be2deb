/*
 * Checks that a ring of three, fed five items, keeps the newest three in insertion order, that
 * latest(2) and peek return the newest items, and that shrinking to two keeps the newest two.
 */
package containers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {
    @Test
    public void fullBufferOverwritesOldestAndKeepsOrder() {
        // Adding 1 through 5 into three slots pushes out 1 and 2.
        RingBuffer<Integer> ring = new RingBuffer<>(Integer.class, 3);
        for (int i = 1; i <= 5; i++) {
            ring.add(i);
        }
        assertArrayEquals(new Integer[] {3, 4, 5}, ring.toArray());
        assertArrayEquals(new Integer[] {4, 5}, ring.latest(2));
        assertEquals(Integer.valueOf(5), ring.peek());
        ring.resize(2);
        assertArrayEquals(new Integer[] {4, 5}, ring.toArray());
    }
}
