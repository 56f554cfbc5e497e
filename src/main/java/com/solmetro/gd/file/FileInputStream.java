package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileInputStreamImpl;
import com.solmetro.gd.utils.GDSDKState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A specialized {@link InputStream} to read from a GD file.
 * @see InputStream
 */
public class FileInputStream extends InputStream
{
    /**
     * Every method checks this for null before use and treats null like a wiped container.
     */
    private FileInputStreamImpl _impl = null;

    /**
     * Constructor. Create a FileInputStream for the file named by the given File object.
     *
     * @param file
     *            the file to be opened for reading.
     */
    public FileInputStream(java.io.File file) {
        // A null file throws NullPointerException here, before any wipe check.
        this(file.getPath());
    }

    /**
     * Constructor. Create a FileInputStream for the file at the given path.
     *
     * @param path
     *            the path to the file to be opened for reading.
     */
    public FileInputStream(String path)
    {
        try
        {
            // The wipe check comes first, so no native stream is opened for a wiped container. The
            // resulting FileNotFoundException escapes although the constructor declares no
            // exception.
            if (GDSDKState.getInstance().isWiped())
            {
                throw new FileNotFoundException("container has been wiped");
            }

            _impl = new FileInputStreamImpl(path);
        }
        catch (Throwable thrown)
        {
            // The constructor declares no checked exceptions, so they are rethrown unchecked
            throw sneakyThrow(thrown);
        }
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException
    {
        // The wipe state is rechecked on every call, since a wipe may happen after the stream was
        // opened.
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        return _impl.available();
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        // After a wipe, close throws instead of closing _impl.
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        _impl.close();
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#mark(int readlimit)
     */
    @Override
    public void mark(int readlimit)
    {
        // Unlike the other methods, mark returns silently when wiped, since InputStream.mark
        // declares no exception.
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            return;
        }

        _impl.mark(readlimit);
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported()
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            return false;
        }
        return _impl.markSupported();
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        return _impl.read();
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] buffer) throws IOException
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        return _impl.read(buffer);
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        return _impl.read(buffer, byteOffset, byteCount);
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#reset()
     */
    @Override
    public void reset() throws IOException
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        _impl.reset();
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException
    {
        if ((_impl == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }
        return _impl.skip(n);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable propagates unchanged. The
        // return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
