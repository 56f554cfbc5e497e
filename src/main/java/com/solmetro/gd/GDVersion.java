package com.solmetro.gd;

/**
 * A version of an entitlement, such as "1.0.0.0"; toString gives its text.
 */
public class GDVersion {

    private String version;

    @Override
    public String toString() {
        return version;
    }
}
