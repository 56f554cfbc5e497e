/*
 * Forwards native file events to the FileObserver that owns it, building the reported path from
 * securePath plus the decrypted name of the affected entry.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.file.FileObserverListener;

import java.lang.ref.SoftReference;

final class FileObserverFileListener extends FileObserverListener
{
    FileObserverFileListener(java.io.File file, int eventMask, SoftReference<FileObserver> reference, String relativePath)
    {
        super(file, eventMask, reference, relativePath);
    }

    @Override
    public final void onEvent(int event, String path)
    {
        // The observer is held only softly, so it may already be cleared; the event is then
        // dropped.
        final FileObserver fileObserver = reference.get();
        if (null != fileObserver)
        {
            String onEventPath = securePath;
            if (null != path)
            {
                // Append the decrypted name of the affected entry
                synchronized (NativeExecutionHandler.nativeLockApi)
                {
                    // Runs under the shared native lock, so it cannot overlap other native calls.
                    onEventPath += NDK_decryptPartialPath(path);
                }
            }
            fileObserver.onEvent(event, onEventPath);
        }
    }
}
