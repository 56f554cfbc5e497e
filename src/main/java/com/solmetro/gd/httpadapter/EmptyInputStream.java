package com.solmetro.gd.httpadapter;

import java.io.InputStream;

// Stream with no content, returned when a response has no entity
final class EmptyInputStream extends InputStream {
   @Override
   public final int read() {
      // Always -1, so every read ends at once.
      return -1;
   }
}
