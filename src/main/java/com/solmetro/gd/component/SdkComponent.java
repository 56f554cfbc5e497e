package com.solmetro.gd.component;

/**
 * A component of the GD SDK that is set up at start, such as SdkBootstrap.
 */
public interface SdkComponent {
}
