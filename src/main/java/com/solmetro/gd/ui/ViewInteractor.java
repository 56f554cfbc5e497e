package com.solmetro.gd.ui;

/**
 * The controller a GD screen reports the user's actions to.
 */
public interface ViewInteractor {
}
