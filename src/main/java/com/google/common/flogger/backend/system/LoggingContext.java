package com.google.common.flogger.backend.system;

import com.google.common.flogger.backend.Tags;

import java.util.logging.Level;

/**
 * Context of the current logging call: whether logging is forced for a logger at a level, and the
 * tags to add to each log statement.
 */
public abstract class LoggingContext {

  /** Whether logging is forced for the named logger at the level. */
  public abstract boolean shouldForceLogging(String loggerName, Level level, boolean enabledInStack);

  /** The tags to add to log statements. */
  public abstract Tags getTags();
}
