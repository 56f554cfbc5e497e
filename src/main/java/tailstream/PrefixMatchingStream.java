/*
 * Passes every call to the delegate except write, which strips a fixed prefix from data that
 * starts with it. The prefix is copied, so later changes to the caller's array have no effect.
 */
package tailstream;

import java.io.IOException;
import java.util.Arrays;

public class PrefixMatchingStream implements TailStream
{
   private final TailStream delegate;
   private final byte[] prefix;

   public PrefixMatchingStream(TailStream delegate, byte[] prefix)
   {
      this.delegate = delegate;
      this.prefix = Arrays.copyOf(prefix, prefix.length);
   }

   private boolean matchesPrefix(byte[] buffer, int off, int len)
   {
      if(prefix.length > len)
         return false;

      for(int i=0; i<prefix.length; ++i)
         if(prefix[i] != buffer[off+i])
            return false;

      return true;
   }

   @Override public void close() throws IOException { delegate.close(); }
   @Override public void flush() throws IOException { delegate.flush(); }

   @Override public void discard(int bytes) throws IOException { delegate.discard(bytes); }
   @Override public int read(byte[] buffer, int off, int len) throws IOException { return delegate.read(buffer, off, len); }

   @Override public void write(byte[] buffer, int off, int len) throws IOException
   {
      // Example: with prefix {1,2}, writing {1,2,3} sends {3}, while {2,3} and the shorter {1} are
      // sent unchanged.
      if(matchesPrefix(buffer, off, len))
         delegate.write(buffer, off+prefix.length, len-prefix.length);
      else
         delegate.write(buffer, off, len);
   }
}
