/*
 * Declares one method that builds an Action for a given alpha state.
 */
package buttonactions;

import com.solmetro.launcher.m.Action;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;

public interface ActionFactory {

    // Factory method
    Action create(ChangeButtonAlphaAction.AlphaState alphaMode);
}
