package com.solmetro.gd.cis;

/**
 * Supplies location information to the SIS layer.
 */
public class LocationInfoProvider {
}
