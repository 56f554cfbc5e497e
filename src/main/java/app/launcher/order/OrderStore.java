package app.launcher.order;

/**
 * The stored order of launcher items; listeners hear when that order is cleared, so they re-sort.
 */
public final class OrderStore {

    public interface OrderChangeListener {
        void onCleared();
    }

    private OrderStore() {
    }
}
