package com.solmetro.gd.services;

/**
 * The GD settings, held by ServiceRegistry.
 */
public interface SettingsService {
}
