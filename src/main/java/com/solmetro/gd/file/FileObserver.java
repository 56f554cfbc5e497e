package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.FileObserverListener;
import com.solmetro.gd.utils.GDSDKState;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitor a file (such as a file, directory or socket) for changes, such as the file being accessed, modified, opened, closed,
 * or deleted. Override the {@link #onEvent(int, String)} method to receive notifications of these events.
 */
public abstract class FileObserver
{
    /** Value indicating a file or directory has been accessed. */
    public static final int ACCESS = 1;
    /** Value indicating a file or directory has been modified. */
    public static final int MODIFY = 2;
    /** Value indicating a file or directory metadata has changed. */
    public static final int ATTRIB = 4;
    /** Value indicating a write-enabled file that was closed. */
    public static final int CLOSE_WRITE = 8;
    /** Value indicating a read-only file that was closed. */
    public static final int CLOSE_NOWRITE = 16;
    /** Value indicating a file or directory has been opened. */
    public static final int OPEN = 32;
    /** Value indicating a file or directory has been moved out. */
    public static final int MOVED_FROM = 64;
    /** Value indicating a file or directory has been moved in. */
    public static final int MOVED_TO = 128;
    /** Value indicating a file or directory has been created. */
    public static final int CREATE = 256;
    /** Value indicating a file or directory has been deleted. */
    public static final int DELETE = 512;
    /** Value indicating a file or directory pointed to by this observing path has been deleted. */
    public static final int DELETE_SELF = 1024;
    /** Value indicating a file or directory pointed to by this observing path has been moved. */
    public static final int MOVE_SELF = 2048;

    /**
     * OR of the twelve single-bit flags 1 through 2048, which gives 4095.
     */
    private static final int ALL_EVENT_VALUES = ACCESS | MODIFY | ATTRIB | CLOSE_WRITE
            | CLOSE_NOWRITE | OPEN | MOVED_FROM | MOVED_TO | CREATE
            | DELETE | DELETE_SELF | MOVE_SELF;

    /** Value indicating all possible events. */
    public static final int ALL_EVENTS = ALL_EVENT_VALUES;

    /**
     * Stays null if the container was wiped at construction. startWatching then throws
     * IOException.
     */
    private List<FileObserverListener> _nativeFileObservers = null;
    private int _mask;

    /**
     * Constructor. Create a single observer for the given path using all
     * possible events.
     *
     * @param path
     *            the path to watch for events.
     */
    @Deprecated
    public FileObserver(String path)
    {
        this(path, ALL_EVENTS);
    }

    /**
     * Constructor. Create a single observer for the given path using only
     * given events
     *
     * @param path
     *            the path to watch for events.
     * @param mask
     *            the events to watch for.
     */
    @Deprecated
    public FileObserver(String path, int mask)
    {
        // A wipe at construction leaves the observer inert rather than throwing. The failure
        // appears later, from startWatching.
        if (GDSDKState.getInstance().isWiped())
        {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        // This must precede setupStringListener, which passes _mask on to the listener.
        _mask = mask;
        setupStringListener(path);
    }

    /**
     * Constructor. Create a single observer for the given file using all
     * possible events.
     *
     * @param file
     *            the file to watch for events.
     */
    public FileObserver(File file)
    {
        this(file, ALL_EVENTS);
    }

    /**
     * Constructor. Create a single observer for the given file using
     * only given events
     *
     * @param file
     *            the file to watch for events.
     * @param mask
     *            the events to watch for.
     */
    public FileObserver(File file, int mask)
    {
        if (GDSDKState.getInstance().isWiped())
        {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        _mask = mask;
        setupFileListener(file);
    }

    /**
     * Constructor. Create an observer for a list of files using
     * all possible events.
     *
     * @param files
     *            the files to watch for events.
     */
    public FileObserver(List<File> files)
    {
        this(files, ALL_EVENTS);
    }

    /**
     * Constructor. Create an observer for list of files using only given
     * events.
     *
     * @param files
     *            the files to watch for events.
     * @param mask
     *            the events to watch for.
     */
    public FileObserver(List<File> files, int mask)
    {
        if (GDSDKState.getInstance().isWiped())
        {
            return;
        }

        _nativeFileObservers = new ArrayList<FileObserverListener>();
        _mask = mask;

        // Creates one listener per file, and all share the same mask. An empty list yields an
        // observer that watches nothing.
        for (File file : files)
        {
            setupFileListener(file);
        }
    }

    private void setupFileListener(File file)
    {
        // The absolute path is converted for the native watch and is also passed unconverted as
        // the listener's last argument.
        final String encryptedPath = file.getAbsolutePath();
        final String encryptedAbsolutePath = GDFileSystem.getAbsoluteEncryptedPath(encryptedPath);
        final java.io.File encryptedFile = new java.io.File(encryptedAbsolutePath);
        // A SoftReference lets this observer be collected. The listeners then drop events once
        // get() returns null.
        final FileObserverFileListener observer = new FileObserverFileListener(encryptedFile, _mask, new SoftReference<FileObserver>(this), encryptedPath);
        _nativeFileObservers.add(observer);
    }

    /**
     * Unlike setupFileListener, this passes the caller's path on as given, without making it
     * absolute first.
     */
    private void setupStringListener(String path)
    {
        final String encryptedPath = GDFileSystem.getAbsoluteEncryptedPath(path);
        final FileObserverPathListener observer = new FileObserverPathListener(encryptedPath, _mask, new SoftReference<FileObserver>(this), path);
        _nativeFileObservers.add(observer);
    }

    /**
     * The monitored file or directory has had an event.
     *
     * @param event
     *            the type of the event that happened.
     * @param path
     *            the path of the file or directory which triggered the event.
     */
    public abstract void onEvent(int event, String path);

    /**
     * Start watching for events. Only the events passed to the constructor
     * will be reported.
     *
     * @throws IOException
     *             if the container has been wiped
     */
    public void startWatching() throws IOException
    {
        // A null list means the container was already wiped when this observer was constructed.
        if ((_nativeFileObservers == null) || (GDSDKState.getInstance().isWiped()))
        {
            throw new IOException("container has been wiped");
        }

        // Listeners start in construction order. An exception from one leaves the remaining
        // listeners unstarted.
        for (FileObserverListener observer: _nativeFileObservers)
        {
            observer.startWatching();
        }
    }

    /**
     * Stop watching for events.
     *
     * @throws IOException
     *             if the container has been wiped
     */
    public void stopWatching() throws IOException
    {
        // The wipe state is checked per call, since a wipe may occur after startWatching.
        if (GDSDKState.getInstance().isWiped())
        {
            throw new IOException("container has been wiped");
        }

        for (FileObserverListener observer: _nativeFileObservers)
        {
            observer.stopWatching();
        }
    }
}
