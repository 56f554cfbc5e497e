package container;

import app.container.ContainerCreationException;
import app.container.ContainerException;

import java.util.Map;

/**
 * Connection to the Knox container the client manages: its id and state, creating and destroying it.
 * getState gives the container id, or -1 when there is none.
 */
public interface ContainerConnection {

    void reset();

    void setContainerId(int containerId);

    int getState();

    boolean isConnected();

    int createContainer(boolean hasBlackBerry, Map<String, String> knoxPolicies, String wallpaperFilePath) throws ContainerCreationException;

    void destroy() throws ContainerException;

    void onMessage(String key, String value);

    void applyPolicy(String crossProfileIntentFilterAction, int crossProfileFilterFlags);
}
