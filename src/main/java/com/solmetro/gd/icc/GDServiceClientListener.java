package com.solmetro.gd.icc;

/**
 * Client side of GD inter-container communication: receives the responses to requests this application sent
 * with GDServiceClient.
 */
public interface GDServiceClientListener {
}
