/*
 * Holds written bytes in a 65,536-byte array in front of a delegate TailStream and treats them as
 * the newest part of the tail. read and discard use the buffer first and reach into the delegate
 * only for older bytes. flush and close push buffered bytes down before calling the delegate.
 */
package tailstream;

import java.io.IOException;

public final class BufferedTailStream implements TailStream
{
   private final TailStream delegate;
   private final byte[] buffer;
   /**
    * Number of pending bytes, held in buffer[0..count).
    */
   private int count;

   public BufferedTailStream(TailStream delegate)
   {
      this.delegate = delegate;
      this.buffer = new byte[0x10000];
      this.count = 0;
   }

   @Override
   public void close() throws IOException
   {
      if(count > 0)
         delegate.write(buffer, 0, count);

      delegate.close();
   }

   @Override
   public void flush() throws IOException
   {
      if(count > 0)
      {
         delegate.write(buffer, 0, count);
         count = 0;
      }

      delegate.flush();
   }

   @Override
   public void discard(int bytes) throws IOException
   {
      if(bytes <= count)
      {
         count -= bytes;
         return;
      }

      delegate.discard(bytes-count);
      count = 0;
   }

   @Override
   public int read(byte[] buffer2, int off2, int len2) throws IOException
   {
      // Example: count 10 and len2 4 copies buffer[6..10). With len2 12, 2 bytes come from the
      // delegate and the 10 buffered bytes follow them.
      if(len2 <= count)
      {
         System.arraycopy(buffer, count -len2, buffer2, off2, len2);
         return len2;
      }

      int totalLen = delegate.read(buffer2, off2, len2- count);

      System.arraycopy(buffer, 0, buffer2, off2+totalLen, count);
      return totalLen+count;
   }

   @Override
   public void write(byte[] buffer2, int off2, int len2) throws IOException
   {
      // A write that does not fit in the free space sends pending bytes down first. One larger
      // than the whole buffer then goes straight to the delegate.
      if(count > 0 && buffer.length-count < len2)
      {
         delegate.write(buffer, 0, count);
         count = 0;
      }

      if(buffer.length < len2)
      {
         delegate.write(buffer2, off2, len2);
         return;
      }

      System.arraycopy(buffer2, off2, buffer, count, len2);
      count += len2;
   }
}
