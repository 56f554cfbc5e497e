package com.solmetro.gd.config;

/**
 * Application configuration of the GD runtime, held by ServiceRegistry.
 */
public interface AppConfig {
}
