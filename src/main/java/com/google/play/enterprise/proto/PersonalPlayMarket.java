/*
 * Offers an extension-registration hook that adds nothing; the private constructor prevents
 * instances.
 */
package com.google.play.enterprise.proto;

import com.google.protobuf.ExtensionRegistryLite;

public final class PersonalPlayMarket {
  private PersonalPlayMarket() {}

  public static void registerAllExtensions(ExtensionRegistryLite registry) {}
}
