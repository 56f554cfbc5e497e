/*
 * Runs each call while holding the monitor of a lock object the caller supplies. Sharing one lock
 * among several wrappers serializes their calls across all of them.
 */
package tailstream;

import java.io.IOException;

public final class SynchronizedTailStream implements TailStream
{
   private final TailStream delegate;
   private final Object lock;

   public SynchronizedTailStream(TailStream delegate, Object lock)
   {
      this.delegate = delegate;
      this.lock = lock;
   }

   @Override public void close() throws IOException { synchronized(lock) { delegate.close(); } }
   @Override public void flush() throws IOException { synchronized(lock) { delegate.flush(); } }

   @Override public void discard(int bytes) throws IOException { synchronized(lock) { delegate.discard(bytes); } }
   @Override public int read(byte[] buffer, int off, int len) throws IOException { synchronized(lock) { return delegate.read(buffer, off, len); } }
   @Override public void write(byte[] buffer, int off, int len) throws IOException { synchronized(lock) { delegate.write(buffer, off, len); } }
}
