package com.solmetro.gd.cookies;

/**
 * The GD runtime's cookie store for the application's HTTP traffic.
 */
public interface CookieManager {
}
