package containersettings;

/**
 * Settings of the Knox container the client manages.
 */
public interface ContainerSettings {
}
