package knoxcontainersettings;

import android.content.Context;

import containersettings.ContainerSettings;

/**
 * Settings of one Knox container.
 */
public class KnoxContainerSettings implements ContainerSettings {

    public KnoxContainerSettings(Context context, int containerId) {
    }
}
