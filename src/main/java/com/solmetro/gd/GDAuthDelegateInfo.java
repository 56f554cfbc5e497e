package com.solmetro.gd;

/**
 * Names the application that authorizes on this application's behalf, as GDAndroid reports it.
 */
public class GDAuthDelegateInfo {
}
