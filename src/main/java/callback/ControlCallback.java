package callback;

/**
 * Receives what the native control side reports back through ControlInterface.
 */
public interface ControlCallback {
    void onMessage(String message);

    void onResult(boolean flag, int value);
}
