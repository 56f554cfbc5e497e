package coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Callback for a coroutine's result. getContext supplies the CoroutineContext it runs under.
 */
public interface Completion<T> {
    CoroutineContext getContext();
    void complete(Object result);
}
