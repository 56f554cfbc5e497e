/*
 * Two-way switch: blockUpdates stops updates, and restoreUpdates allows them again.
 */
package afwaccount;

public interface UpdateBlocker {

    public void blockUpdates();

    public void restoreUpdates();
}
