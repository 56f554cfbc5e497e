/*
 * Builds executor threads that share one fixed name, run at minimum priority and are daemons, so
 * they never keep the JVM alive at exit.
 */
package compression;

import java.util.concurrent.ThreadFactory;

final class GzipThreadFactory implements ThreadFactory {
    private final String name;

    GzipThreadFactory(final String name) {
        this.name = name;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Thread newThread(final Runnable r) {
        final Thread thread = new Thread(r);
        thread.setName(name);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }
}
