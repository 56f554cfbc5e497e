package compression;

/**
 * Interface for class that perform compression and file writing.
 */
public interface Compressor {

    /**
     * Called when writing to the current file is finished.
     */
    void close();

    /**
     * @param fullPath the file we are writing to
     */
    void setFile(String fullPath);

    /**
     * @return the extension to append to the filename, dictated by file type (gzip, zip, none etc)
     */
    String getExtension();

    /**
     * Called when the application is exiting, shuts down will wait an amount of time for all writes to complete.
     *
     * @throws InterruptedException if shutdown thread is interrupted.
     */
    void shutdown() throws InterruptedException;

    /**
     * Passes the output on to be written to the file.
     *
     * @param message that needs to be written.
     * @return the data to be written
     */
    byte[] write(byte[] message);
}
