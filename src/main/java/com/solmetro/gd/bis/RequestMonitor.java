package com.solmetro.gd.bis;

/**
 * Tells whether a request is still waiting for something before it can be sent.
 */
public interface RequestMonitor {
}
