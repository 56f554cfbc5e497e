/*
 * Holds an int bit set of unlock-state flags that callers set, clear and test with masks; equality
 * compares only these bits.
 */
package com.solmetro.gd.ndkproxy.auth;

class ActivationState
{
    private int flags = 0;

    public ActivationState()
    {
    }

    public ActivationState(int flags)
    {
        this.flags = flags;
    }

    public void disableFlag(int what)
    {
        // Clears every bit set in what and leaves the rest, e.g. flags 0x105 with what 0x4 gives
        // 0x101.
        flags &= ~what;
    }

    public void enableFlag(int what)
    {
        flags |= what;
    }

    public boolean equals(Object obj)
    {
        boolean equals = false;
        if(obj instanceof ActivationState)
            equals = ((ActivationState) obj).flags == flags;
        return equals;
    }

    public int getFlags()
    {
        return flags;
    }

    public boolean hasFlags(int what)
    {
        // True only when every bit of what is set, so a zero mask always returns true.
        return (flags & what) == what;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Only bits 0x1, 0x2, 0x4, 0x100, 0x200 and 0x400 are reported; any other set bit is left
        // out.
        buf.append("UNLOCK_STATE_WARM_START_ALLOWED = ").append((flags & 0x1) != 0).append('\n');
        buf.append("UNLOCK_STATE_WARM_START_DECLINED = ").append((flags & 0x2) != 0).append('\n');
        buf.append("UNLOCK_STATE_WARM_START_ACTIVATED = ").append((flags & 0x4) != 0).append('\n');
        buf.append("UNLOCK_STATE_COLD_START_ALLOWED = ").append((flags & 0x100) != 0).append('\n');
        buf.append("UNLOCK_STATE_COLD_START_DECLINED = ").append((flags & 0x200) != 0).append('\n');
        buf.append("UNLOCK_STATE_COLD_START_ACTIVATED = ").append((flags & 0x400) != 0).append('\n');
        return buf.toString();
    }
}
