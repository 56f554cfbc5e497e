package com.solmetro.gd.cache;

/**
 * Expiry policy of the GD runtime's cache, held by ServiceRegistry.
 */
public interface CachePolicy {
}
