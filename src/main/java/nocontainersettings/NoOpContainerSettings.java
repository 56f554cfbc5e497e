package nocontainersettings;

import containersettings.ContainerSettings;

/**
 * Container settings of the activation types without a Knox container.
 */
public class NoOpContainerSettings implements ContainerSettings {
}
