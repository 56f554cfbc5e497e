/*
 * Knox container with no behavior of its own; every operation comes from KnoxContainer.
 */
package container;

import android.content.Context;

import z.EmaException;

public class LegacyKnoxContainer extends KnoxContainer {
    public LegacyKnoxContainer(Context context, int containerNumber, String containerFeature) throws EmaException {
        super(context, containerNumber, containerFeature);
    }
}
