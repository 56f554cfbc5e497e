package com.solmetro.gd.widget;

/**
 * Marks the GD text views whose DLP handling runs through GDDLPWidgetUtil.
 */
public interface GDTextViewInterface {
}
