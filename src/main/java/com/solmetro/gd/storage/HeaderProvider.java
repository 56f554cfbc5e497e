/*
 * Marker interface with no methods; implementers only gain the type.
 */
package com.solmetro.gd.storage;

public interface HeaderProvider {}
