/*
 * Implements ContainerConnection with no effects: every action does nothing, getState and
 * createContainer return -1, and isConnected returns true. KnoxContainer extends it.
 */
package app.knox;

import container.ContainerConnection;
import app.container.ContainerCreationException;
import app.container.ContainerException;

import java.util.Map;

public class NoOpKnoxContainer implements ContainerConnection {
    @Override
    public void reset() {
    }

    @Override
    public void setContainerId(int containerId) {
    }

    @Override
    public int getState() {
        return -1;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public int createContainer(final boolean hasBlackBerry, final Map<String, String> knoxPolicies, String wallpaperFilePath) throws ContainerCreationException {
        return -1;
    }

    @Override
    public void destroy() throws ContainerException {
    }

    @Override
    public void onMessage(String mk, String mv) {
    }

    @Override
    public void applyPolicy(String crossProfileIntentFilterAction, int crossProfileFilterFlags) {
    }
}
