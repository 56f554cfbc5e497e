package com.google.common.flogger.backend.system;

import com.google.common.flogger.backend.Tags;

import java.util.logging.Level;

/**
 * A singleton logging context that holds no tags.
 */
public final class EmptyLoggingContext extends LoggingContext {
  /**
   * The only instance; the constructor is private.
   */
  private static final LoggingContext INSTANCE = new EmptyLoggingContext();

  public static LoggingContext getInstance() {
    return INSTANCE;
  }

  private EmptyLoggingContext() {}

  @Override
  public boolean shouldForceLogging(String loggerName, Level level, boolean enabledInStack) {
    return false;
  }

  @Override
  public Tags getTags() {
    // Returns the shared empty Tags instance.
    return Tags.empty();
  }

  /** Returns a simple string representation of this context. */
  @Override
  public String toString() {
    return "Empty logging context";
  }
}
