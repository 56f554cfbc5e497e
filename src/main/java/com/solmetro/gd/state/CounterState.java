/*
 * Mutable holder for an int count and a long offset, both starting at zero, with plain getters and
 * setters and no synchronization between them.
 */
package com.solmetro.gd.state;

public final class CounterState
{
    private int count = 0;
    private long offset = 0;

    public final long getOffset()
    {
        return offset;
    }

    public final int getCount()
    {
        return count;
    }

    public final void setCount(int count)
    {
        this.count = count;
    }

    public final void setOffset(long offset)
    {
        this.offset = offset;
    }
}
