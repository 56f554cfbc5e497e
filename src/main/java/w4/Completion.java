package w4;

/**
 * Callback for a coroutine's result. getContext supplies the ApplicationRules it runs under.
 */
public interface Completion<T> {
    ApplicationRules getContext();
    void complete(Object result);
}
