package com.solmetro.gd.managed;

/**
 * Application configuration pushed by the management server.
 */
public interface ManagedAppConfig extends com.solmetro.gd.config.AppConfig {
}
