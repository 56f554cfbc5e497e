/*
 * Declares an empty interface with no methods, constants or supertypes.
 */
package com.solmetro.gd.network;

public interface ConfigMarker {
}
