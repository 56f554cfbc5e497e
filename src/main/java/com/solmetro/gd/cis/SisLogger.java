package com.solmetro.gd.cis;

/**
 * Logger the SIS layer writes through.
 */
public class SisLogger {
}
