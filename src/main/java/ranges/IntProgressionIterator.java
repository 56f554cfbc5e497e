/*
 * Yields the ints from first toward last by step, stopping after it returns last itself. The only
 * stop test is equality with last, so last must be reachable from first in whole steps.
 */
package ranges;

import java.util.NoSuchElementException;

import collections.IntIteratorBase;

public final class IntProgressionIterator extends IntIteratorBase {
    private final int step;
    private final int last;

    private boolean hasNextValue;
    private int nextValue;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // For first 1, last 5 and step 2 this gives 1, 3, 5. A positive step with first greater
        // than last gives no values.
        this.hasNextValue = step > 0 ? first <= last : first >= last;
        // For an empty progression, nextValue is set to last, so the first nextInt call takes the
        // equality branch and throws.
        this.nextValue = !this.hasNextValue ? last : first;
    }

    @Override
    public boolean hasNext() {
        return hasNextValue;
    }

    @Override
    public int nextInt() {
        int result = nextValue;
        // Returning last clears the flag, so one more call finds nextValue still equal to last and
        // throws NoSuchElementException.
        if (result == last) {
            if (!hasNextValue) {
                throw new NoSuchElementException();
            }
            hasNextValue = false;

        } else {
            nextValue += step;
        }
        return result;
    }
}
