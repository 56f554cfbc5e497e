package com.solmetro.gd.support;

public interface FeatureProbe {

    void reset();

    void clear();

    String lookup(String name);

    /**
     * Records a value under a name that lookup later reads.
     */
    void store(String name, String value);

    boolean isSupported(String feature);

    /**
     * Writes the stored values out again in the store's current format.
     */
    void save();
}
