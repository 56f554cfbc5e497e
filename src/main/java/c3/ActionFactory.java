package c3;

import com.solmetro.launcher.m.ButtonAction;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;

/**
 * Builds a button action for the given alpha mode.
 */
public interface ActionFactory {

    // Factory method
    ButtonAction create(ChangeButtonAlphaAction.AlphaMode alphaMode);
}
