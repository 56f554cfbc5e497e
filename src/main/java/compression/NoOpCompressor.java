package compression;

/**
 * Implementation that performs nothing.
 */
public final class NoOpCompressor implements Compressor {
    @Override
    public void close() {
        // No Operation
    }

    @Override
    public void setFile(final String fullPath) {
        // No Operation
    }

    @Override
    public String getExtension() {
        // Returns null rather than an empty string, so callers must handle a missing extension.
        return null;
    }

    @Override
    public void shutdown() {
        // No Operation
    }

    @Override
    public byte[] write(final byte[] message) {
        // Returns the input array itself, unchanged.
        return message;
    }
}
