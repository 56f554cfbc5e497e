package com.solmetro.gd.services;

/**
 * File storage of the GD runtime, held by ServiceRegistry.
 */
public interface StorageService extends com.solmetro.gd.storage.FileStorage {
}
