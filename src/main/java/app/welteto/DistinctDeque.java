/*
 * ArrayDeque where add drops any equal element before appending, so re-adding moves it to the
 * tail; pop returns null when empty.
 */
package app.welteto;

import java.util.ArrayDeque;

/**
 * 去重栈实现
 * <p>
 * 栈中不会出现重复元素，add操作会去重
 */
public class DistinctDeque<E> extends ArrayDeque<E> {

    @Override
    public boolean add(E e) {
        // ArrayDeque itself throws on null; this returns false instead.
        if (e == null) {
            return false;
        }
        if (isEmpty()) {
            return super.add(e);
        }
        super.remove(e);
        return super.add(e);
    }

    @Override
    public E pop() {
        return isEmpty() ? null : super.pop();
    }
}
