/*
 * Holds the current target file and hands a close task to a single background thread, while write
 * returns its input unchanged; shutdown stops new tasks and waits up to one minute for those
 * already queued.
 */
package compression;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation that performs gzip compression and writing to file of tinylog messages.
 */
public final class GzipWriter implements Compressor {
    /**
     * Shared by all instances, giving each writer's thread a distinct number.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private final ExecutorService executor;
    private volatile File file;

    /**
     * Create a writer for byte data using GZIP.
     */
    public GzipWriter() {
        executor = Executors.newSingleThreadExecutor(new GzipThreadFactory("tinylog-GZipThread-" + threadCounter.getAndIncrement()));
    }

    @Override
    public void close() {
        // The file is captured when the task is queued, so a later setFile does not affect it.
        executor.execute(new CloseTask(file));
    }

    @Override
    public void setFile(final String fullPath) {
        file = new File(fullPath);
    }

    @Override
    public String getExtension() {
        return ".gz";
    }

    @Override
    public void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(1L, TimeUnit.MINUTES);
    }

    @Override
    public byte[] write(byte[] message) {
        return message;
    }
}
