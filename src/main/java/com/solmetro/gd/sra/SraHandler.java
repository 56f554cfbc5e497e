package com.solmetro.gd.sra;

/**
 * Handles SRA (risk assessment) traffic, held by ServiceRegistry.
 */
public interface SraHandler {
}
