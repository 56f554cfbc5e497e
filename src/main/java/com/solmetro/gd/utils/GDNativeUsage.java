package com.solmetro.gd.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that the GD native library calls, so it must be kept as it is.
 */
@Retention(RetentionPolicy.CLASS)
public @interface GDNativeUsage {
}
