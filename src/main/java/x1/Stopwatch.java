package x1;

/**
 * Interface to abstract a system clock.
 */
public interface Stopwatch {
    /**
     * Lets callers measure durations without depending on a concrete clock.
     */
    public void reset();
    public long getDuration();
    public void start();
}
