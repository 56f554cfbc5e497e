/*
 * Declares an interface with no members.
 */
package com.solmetro.gd.bridge;

public interface Marker {}
