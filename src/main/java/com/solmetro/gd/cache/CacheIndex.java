package com.solmetro.gd.cache;

/**
 * Index of the GD runtime's cache, held by ServiceRegistry.
 */
public interface CacheIndex {
}
