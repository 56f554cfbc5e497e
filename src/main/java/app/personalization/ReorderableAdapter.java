package app.personalization;

/**
 * An adapter whose items the user can drag to a new place or swipe away.
 */
public interface ReorderableAdapter {

    void moveItem(int fromPosition, int toPosition);

    void removeItem(int position);
}
