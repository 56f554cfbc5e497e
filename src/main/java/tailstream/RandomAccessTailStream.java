/*
 * Same tail semantics as the locked file stream, but without any locking.
 */
package tailstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessTailStream implements TailStream
{
   private final RandomAccessFile file;

   public RandomAccessTailStream(RandomAccessFile file)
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
      file.setLength(Math.max(0, file.length()-bytes));
   }

   @Override
   public int read(byte[] buffer, int off, int len) throws IOException
   {
      long fileSize = file.length();
      // Example: a length of 3 and len 8 seeks to 0 and reads 3 bytes.
      file.seek(Math.max(0, fileSize-len));
      return file.read(buffer, off, (int) Math.min(fileSize, len));
   }

   @Override
   public void write(byte[] buffer, int off, int len) throws IOException
   {
      file.seek(file.length());
      file.write(buffer, off, len);
   }
}
