package app;

/**
 * Puts a fresh ServiceContainer in place after a test, as a new process start would find it.
 */
public final class ContainerReset {

    private ContainerReset() {
    }

    public static void reset() {
        ServiceContainer.instance = new ServiceContainer();
    }
}
