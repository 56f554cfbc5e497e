package app;

import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

import broadcast.BroadcastRegistrar;

/**
 * Puts a fresh ServiceContainer in place after a test, as a new process start would find it, with no in-process
 * broadcast receivers left by the test's screens and no file provider paths kept from an earlier test's folders.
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
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
