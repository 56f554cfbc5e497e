package kotlinx.coroutines.internal;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Every operation reads _cur and calls into it. If the current object asks for a swap, _cur is
 * advanced with a CAS and the loop retries.
 */
public class HodorNoMoreHodoring_2<E> {
    /**
     * Field updater for _cur. It lets the CAS run without an extra atomic object.
     */
    private static final AtomicReferenceFieldUpdater hodor = AtomicReferenceFieldUpdater.newUpdater(HodorNoMoreHodoring_2.class, Object.class, "_cur");
    private volatile Object _cur;

    public HodorNoMoreHodoring_2(boolean z) {
        this._cur = new LockFreeTaskQueueCore(8, z);
    }

    @SuppressWarnings("unchecked")
    public final E hoDoR() {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            Object item = current.removeFirstOrNull();
            // HODOR is a sentinel, never a real element. On seeing it, _cur is advanced and the
            // read retried.
            if (item != LockFreeTaskQueueCore.REMOVE_FROZEN) {
                return (E) item;
            }
            // If this CAS fails, another thread has already replaced _cur. The loop just rereads
            // it.
            hodor.compareAndSet(this, current, current.next());
        }
    }

    public final int hoDor() {
        return ((LockFreeTaskQueueCore) this._cur).getSize();
    }

    public final void hodoR() {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            if (current.close()) {
                return;
            }
            hodor.compareAndSet(this, current, current.next());
        }
    }

    /**
     * Result 0 returns true and 2 returns false. Result 1 advances _cur, and any other value
     * simply retries.
     */
    public final boolean hodor(E element) {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            int result = current.addLast(element);
            if (result == 0) {
                return true;
            }
            if (result != 1) {
                if (result == 2) {
                    return false;
                }
            } else {
                hodor.compareAndSet(this, current, current.next());
            }
        }
    }
}
