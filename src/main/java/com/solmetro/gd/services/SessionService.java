package com.solmetro.gd.services;

/**
 * The GD session, held by ServiceRegistry.
 */
public interface SessionService {
}
