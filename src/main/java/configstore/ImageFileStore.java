/*
 * Stores bitmaps as PNG files and reads them back as Drawable or Bitmap objects, using FileStore
 * for paths, writing and deletion. Reads go through openInput, so a missing file is logged and
 * returns null instead of an exception. The opened stream is closed in a finally block.
 */
package configstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import launcherutil.GdLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File storage for images.
 * 
 */
public class ImageFileStore extends FileStore {

    /**
     * Passed to the logger as the source of each debug message.
     */
    private static final Class<?> CLASS = ImageFileStore.class;

    /**
     * @param directoryName
     *            Name of the sub-directory to store images in.
     * 
     */
    public ImageFileStore(final Context context, final String directoryName) {
        super(context, directoryName);
    }

    public Drawable readDrawable(final String imagePath) {
        GdLogger.logDebugTagged(CLASS, "LAUNCHER_LIB",
                "readDrawable name:" + imagePath);
        InputStream stream = null;
        try {
            stream = openInput(imagePath);
            // Only FileNotFoundException is caught here, so a file that exists but is not an image
            // gives whatever createFromStream returns.
            return Drawable.createFromStream(stream, null);
        } catch (final FileNotFoundException e) {
            GdLogger.logDebugTagged(CLASS, "LAUNCHER_LIB",
                    "FileNotFoundException for " + imagePath);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    // Nothing to do.
                }
            }
        }
    }

    public Bitmap readBitmap(final String imagePath) {
        GdLogger.logDebugTagged(CLASS, "LAUNCHER_LIB",
                "readBitmap name:" + imagePath);
        InputStream stream = null;
        try {
            stream = openInput(imagePath);
            return BitmapFactory.decodeStream(stream);
        } catch (final FileNotFoundException e) {
            GdLogger.logDebugTagged(CLASS, "LAUNCHER_LIB",
                    "FileNotFoundException for " + imagePath);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    // Nothing to do.
                }
            }
        }
    }

    public boolean saveImage(final String name, final Bitmap bitmap) {
        GdLogger.logDebugTagged(CLASS, "LAUNCHER_LIB", "saveImage name:" + name);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output. The whole
        // encoded image is held in memory before writeBytes stores it under name.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return writeBytes(name, baos.toByteArray());
    }

    public boolean deleteImage(final String name) {
        // Delegates to deleteFile, so false means the image was absent or could not be removed.
        return deleteFile(name);
    }

}
