/*
 * Shared read view of ConsistencyToken and its builder, both delegating to the same fields.
 */
package com.google.play.enterprise.proto;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface ConsistencyTokenOrBuilder extends MessageLiteOrBuilder {
  @Override
  MessageLite getDefaultInstanceForType();

  /**
   * Returns the default Policy rather than null when unset; use hasDeviceLocalPolicy to tell these
   * apart.
   */
  Policy getDeviceLocalPolicy();

  boolean hasDeviceLocalPolicy();

  @Override
  boolean isInitialized();
}
