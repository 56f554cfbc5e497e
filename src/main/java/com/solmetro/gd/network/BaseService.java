/*
 * Abstract base type that only implements ConfigMarker and adds no members.
 */
package com.solmetro.gd.network;

public abstract class BaseService implements ConfigMarker {
}
