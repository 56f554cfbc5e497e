/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.solmetro.gd.network;

public interface ServiceMarker {
}
