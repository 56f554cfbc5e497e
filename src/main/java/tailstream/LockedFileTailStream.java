/*
 * Treats a RandomAccessFile as a tail: writes append at the end, reads return the last bytes, and
 * discard truncates. Each operation holds an exclusive lock on the whole file through its channel,
 * so cooperating processes do not interleave, and the lock is released in finally.
 */
package tailstream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class LockedFileTailStream implements TailStream
{
   private final RandomAccessFile file;

   public LockedFileTailStream(RandomAccessFile file)
   {
      this.file = file;
   }

   @Override
   public void close() throws IOException
   {
      file.close();
   }

   @Override
   public void flush()
   {
      // No-op
   }

   @Override
   public void discard(int bytes) throws IOException
   {
      FileChannel channel = file.getChannel();
      FileLock lock = channel.lock();
      try
      {
         file.setLength(Math.max(0, channel.size()-bytes));
      }
      finally
      {
         lock.release();
      }
   }

   @Override
   public int read(byte[] buffer, int off, int len) throws IOException
   {
      FileChannel channel = file.getChannel();
      FileLock lock = channel.lock();
      try
      {
         long fileSize = channel.size();
         // Example: a size of 10 and len 4 positions the file at 6 and reads bytes 6 to 9. A size
         // of 3 and len 8 reads all 3.
         int readSize = (int) Math.min(fileSize, len);
         channel.position(fileSize-readSize);
         return file.read(buffer, off, readSize);
      }
      finally
      {
         lock.release();
      }
   }

   @Override
   public void write(byte[] buffer, int off, int len) throws IOException
   {
      FileChannel channel = file.getChannel();
      FileLock lock = channel.lock();
      try
      {
         channel.position(channel.size());
         file.write(buffer, off, len);
      }
      finally
      {
         lock.release();
      }
   }
}
