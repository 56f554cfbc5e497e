/*
 * Final class whose static initializer only builds a concurrent map and discards it.
 */
package com.google.common.flogger;

import com.google.errorprone.annotations.CheckReturnValue;

import java.util.concurrent.ConcurrentHashMap;

@CheckReturnValue
public final class LoggerConfig {
  static {
    new ConcurrentHashMap<>();
  }
}
