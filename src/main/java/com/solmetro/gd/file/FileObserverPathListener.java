/*
 * Delivers native events for a path-based watch to its FileObserver, adding the decrypted entry
 * name to securePath.
 */
package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.file.FileObserverListener;

import java.lang.ref.SoftReference;

final class FileObserverPathListener extends FileObserverListener
{
    FileObserverPathListener(String encryptedPath, int eventMask, SoftReference<FileObserver> reference, String path)
    {
        super(encryptedPath, eventMask, reference, path);
    }

    @Override
    public final void onEvent(int event, String path)
    {
        // The reference can be cleared, and then nothing is delivered.
        final FileObserver fileObserver = reference.get();
        if (null != fileObserver)
        {
            String onEventPath = securePath;
            // A null path adds no entry name, so securePath is reported unchanged.
            if (null != path)
            {
                // Append the decrypted name of the affected entry
                synchronized (NativeExecutionHandler.nativeLockApi)
                {
                    onEventPath += NDK_decryptPartialPath(path);
                }
            }
            fileObserver.onEvent(event, onEventPath);
        }
    }
}
