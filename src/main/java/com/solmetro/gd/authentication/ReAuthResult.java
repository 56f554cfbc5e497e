package com.solmetro.gd.authentication;

/**
 * Outcome of a re-authentication; results travel as the constant's name.
 */
public enum ReAuthResult {
    Success
}
