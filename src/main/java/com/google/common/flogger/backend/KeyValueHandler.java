package com.google.common.flogger.backend;

/**
 * Handler for tag keys and values.
 */
public interface KeyValueHandler {
  /**
   * Called for each tag key/value pair.
   */
  KeyValueHandler handle(String key, Object value);
}
