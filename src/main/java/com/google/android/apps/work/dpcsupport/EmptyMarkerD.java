/*
 * Declares an empty final class with no members or behavior.
 */
package com.google.android.apps.work.dpcsupport;

public final class EmptyMarkerD {}
