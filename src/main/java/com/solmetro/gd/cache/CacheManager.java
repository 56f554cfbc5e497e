package com.solmetro.gd.cache;

/**
 * Manager of the GD runtime's cache, held by ServiceRegistry.
 */
public interface CacheManager {
}
