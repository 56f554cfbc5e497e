package collections;

import java.util.Iterator;

/**
 * An iterator over ints that hands them out unboxed through nextInt; next boxes the same value.
 */
public abstract class IntIteratorBase implements Iterator<Integer> {

    public abstract int nextInt();

    @Override
    public final Integer next() {
        return nextInt();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
