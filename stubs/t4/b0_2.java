package t4;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * Stand-in for an obfuscated library helper that no package serves: an unmodifiable list made
 * from an array (e).
 */
public final class b0_2<E> extends AbstractList<E> {
    private final Object[] items;

    private b0_2(Object[] items) {
        this.items = items;
    }

    public static <E> b0_2<E> e(E[] items) {
        return new b0_2<>(Arrays.copyOf(items, items.length, Object[].class));
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
