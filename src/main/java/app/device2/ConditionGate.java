/*
 * Lazily creates one shared ConditionVariable; the synchronized getter makes concurrent first
 * calls get the same instance.
 */
package app.device2;

import android.os.ConditionVariable;

public class ConditionGate {
    private static ConditionVariable gate;

    public static synchronized ConditionVariable getGate() {
        if (gate == null) {
            gate = new ConditionVariable();
        }
        return gate;
    }
}
