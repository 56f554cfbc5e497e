/*
 * Byte stream that appends at its end, reads its last bytes and discards from its end.
 */
package tailstream;

import java.io.IOException;

public interface TailStream
{
   void close() throws IOException;

   void flush() throws IOException;

   void discard(int bytes) throws IOException;

   int read(byte[] buffer, int off, int len) throws IOException;

   void write(byte[] buffer, int off, int len) throws IOException;
}
