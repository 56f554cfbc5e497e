/*
 * Wraps a JsonConfigStore loaded from a file and writes its contents back after changes. Reads go
 * straight to the wrapped store. Each write runs through a WriteTask, whose call makes the change
 * and, if that succeeds, schedules a save on one background thread. Every new write cancels the
 * pending save and schedules another 300 ms later, so a burst of writes ends in a single write of
 * the whole JSON text.
 */
package configstore;

import launcherutil.GdLogger;
import launcherutil.TextFileHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Persists values to a file.
 * 
 */
public class PersistentConfigStore implements ConfigStore
{
    /**
     * In-memory store that serves every read and write; it is package-visible so the task classes
     * can reach it.
     */
    final ConfigStore store;
    private final String filePath;

    private final ScheduledExecutorService executor = createExecutor();

    private static ScheduledExecutorService createExecutor()
    {
        // A single thread that may time out after 300 ms idle, so no thread stays alive between
        // bursts of saves.
        ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1);
        e.setKeepAliveTime(300, TimeUnit.MILLISECONDS);
        e.allowCoreThreadTimeOut(true);
        return e;
    }
    private final SaveTask saveTask = new SaveTask();
    /**
     * Future of the most recently scheduled save, kept so the next write can cancel it.
     */
    private final AtomicReference<ScheduledFuture> pendingSave = new AtomicReference<ScheduledFuture>();

    public static ConfigStore create(String storePath)
    {
        try
        {
            return new PersistentConfigStore(storePath);
        }
        catch (IOException e)
        {
            GdLogger.logInfoTagged(PersistentConfigStore.class, "LAUNCHER_LIB",
                    "Failed to get access to config file, use in-memory storage");
            // When the file can't be read, the caller still gets a working store, but nothing it
            // holds is ever saved.
            return new JsonConfigStore();
        }
    }

    public PersistentConfigStore(final String filePath) throws IOException
    {
        // An IOException here leaves the constructor, and create turns it into the in-memory
        // fallback.
        final String jsonData = TextFileHelper.readString(filePath);
        store = new JsonConfigStore(jsonData);
        this.filePath = filePath;
    }

    @Override
    public <V extends Serializable> HashMap<String, V> getMap(String name,
            Class<V> clazz)
    {
        return store.getMap(name, clazz);
    }

    @Override
    public synchronized boolean putCollection(String name,
            @SuppressWarnings("rawtypes") Collection collection)
    {
        return new PutCollectionTask(this, name, collection).call();
    }

    @Override
    public String toJsonString()
    {
        return store.toJsonString();
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue)
    {
        return store.getBoolean(name, defaultValue);
    }

    @Override
    public float getFloat(String name, float defaultValue)
    {
        return store.getFloat(name, defaultValue);
    }

    @Override
    public int getInt(String name, int defaultValue)
    {
        return store.getInt(name, defaultValue);
    }

    @Override
    public long getLong(String name, long defaultValue)
    {
        return store.getLong(name, defaultValue);
    }

    @Override
    public String getString(String name, String defaultValue)
    {
        return store.getString(name, defaultValue);
    }

    @Override
    public <T extends Serializable> boolean putValue(String name, T value)
    {
        return new PutValueTask(this, name, value).call();
    }

    @Override
    public synchronized <V extends Serializable> boolean putMap(String name,
            Map<String, V> values)
    {
        return new PutMapTask(this, name, values).call();
    }

    @Override
    public HashSet<Integer> getIntSet(String name)
    {
        return store.getIntSet(name);
    }

    @Override
    public synchronized boolean remove(String name)
    {
        return new RemoveTask(this, name).call();
    }

    abstract class WriteTask implements Callable<Boolean>
    {
        protected abstract boolean write();

        @Override
        public Boolean call()
        {
            boolean retVal;
            retVal = write();
            if (retVal)
            {
                scheduleSave();
            }
            return retVal;
        }
    };

    private void scheduleSave()
    {
        // cancel(false) lets a save that has already started run to completion. get and set are
        // separate steps, and only the future scheduled last is kept.
        if (pendingSave.get() != null)
        {
            pendingSave.get().cancel(false);
        }
        pendingSave.set(executor.schedule(saveTask, 300,
                TimeUnit.MILLISECONDS));
    }

    private final class SaveTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The JSON text is read when the task runs, so changes made after scheduling are
                // also saved.
                TextFileHelper.writeString(filePath, toJsonString());
            }
            catch (IOException e)
            {
                GdLogger.logErrorWithException(PersistentConfigStore.class,
                        "LAUNCHER_LIB", "Failed to persist data.", e);
            }
        }
    }
}
