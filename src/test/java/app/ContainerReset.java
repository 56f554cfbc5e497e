package app;

import java.lang.reflect.Field;

import broadcast.BroadcastRegistrar;

/**
 * Puts a fresh ServiceContainer in place after a test, as a new process start would find it, with no in-process
 * broadcast receivers left by the test's screens.
 */
public final class ContainerReset {

    private ContainerReset() {
    }

    public static void reset() {
        ServiceContainer.instance = new ServiceContainer();
        try {
            Field registrar = BroadcastRegistrar.class.getDeclaredField("instance");
            registrar.setAccessible(true);
            registrar.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
