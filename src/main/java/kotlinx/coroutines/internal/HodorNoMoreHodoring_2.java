/*
 * Fronts a queue kept as a chain of LockFreeTaskQueueCore objects, with the active one in the
 * volatile _cur. Each operation reads _cur and tries the call on that core. When the core cannot
 * serve the call, the operation compareAndSets _cur to current.next() and retries. A failed
 * compareAndSet means another thread has already moved _cur, so the loop just rereads it.
 */
package kotlinx.coroutines.internal;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class HodorNoMoreHodoring_2<E> {
    private static final AtomicReferenceFieldUpdater curUpdater = AtomicReferenceFieldUpdater.newUpdater(HodorNoMoreHodoring_2.class, Object.class, "_cur");
    private volatile Object _cur;

    public HodorNoMoreHodoring_2(boolean z) {
        this._cur = new LockFreeTaskQueueCore(8, z);
    }

    @SuppressWarnings("unchecked")
    public final E removeFirstOrNull() {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            Object item = current.removeFirstOrNull();
            // REMOVE_FROZEN is a sentinel, never a real element. On seeing it, _cur is advanced and the
            // read retried.
            if (item != LockFreeTaskQueueCore.REMOVE_FROZEN) {
                return (E) item;
            }
            curUpdater.compareAndSet(this, current, current.next());
        }
    }

    public final int getSize() {
        return ((LockFreeTaskQueueCore) this._cur).getSize();
    }

    public final void close() {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            if (current.close()) {
                return;
            }
            curUpdater.compareAndSet(this, current, current.next());
        }
    }

    public final boolean addLast(E element) {
        while (true) {
            LockFreeTaskQueueCore current = (LockFreeTaskQueueCore) this._cur;
            int result = current.addLast(element);
            // Result codes: 0 means added; 1 means this core is done, so move to next(); 2 means
            // rejected, and false is returned. Any other code retries on the re-read _cur without
            // advancing.
            if (result == 0) {
                return true;
            }
            if (result != 1) {
                if (result == 2) {
                    return false;
                }
            } else {
                curUpdater.compareAndSet(this, current, current.next());
            }
        }
    }
}
