package com.google.common.flogger.backend;

/**
 * Writes key/value pairs as "key=value", separated by spaces, into a buffer: the prefix before the
 * first pair and the suffix once done, both only if some pair was written.
 */
public final class KeyValueFormatter implements KeyValueHandler {
  private final String prefix;
  private final String suffix;
  private final StringBuilder out;
  private boolean haveSeenValues = false;

  public KeyValueFormatter(String prefix, String suffix, StringBuilder out) {
    this.prefix = prefix;
    this.suffix = suffix;
    this.out = out;
  }

  @Override
  public KeyValueHandler handle(String key, Object value) {
    out.append(haveSeenValues ? " " : prefix);
    out.append(key).append('=').append(value);
    haveSeenValues = true;
    return this;
  }

  /** Ends the pairs: writes the suffix if any pair was written. */
  public void done() {
    if (haveSeenValues) {
      out.append(suffix);
    }
  }
}
