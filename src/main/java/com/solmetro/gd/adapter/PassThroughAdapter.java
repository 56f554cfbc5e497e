/*
 * Final class that implements Marker and adds no members of its own.
 */
package com.solmetro.gd.adapter;

import com.solmetro.gd.bridge.Marker;

public final class PassThroughAdapter implements Marker {
}
