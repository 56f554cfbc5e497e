package com.solmetro.gd.cache;

/**
 * Key-value cache that ServiceRegistry hands out as its key-value store.
 */
public interface CacheStore extends com.solmetro.gd.support.FeatureProbe {
}
