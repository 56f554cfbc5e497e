/*
 * Closes a stream while keeping the first error: with no pending cause a close failure is thrown
 * as is; otherwise it is attached to the cause as suppressed.
 */
package fileutil;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public final class CloseableUtil {
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            // With no cause there is nothing to attach to, so a close failure propagates directly.
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeException) {
                ExceptionsKt.addSuppressed(cause, closeException);
            }
        }
    }
}
