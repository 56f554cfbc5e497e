package activation;

/**
 * Outcome of completing a platform activation: whether the work profile or device was provisioned,
 * and the id of the Knox container that was created (-1 when none was).
 */
public class ActivationResult {

    private boolean provisioned;
    private int containerId = -1;

    public void markProvisioned() {
        provisioned = true;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
