package obrizo;

import app.security.ObriZoHandler;

/**
 * ObriZo (Common Criteria) mode for activation types that cannot set it: nothing is applied, and
 * the mode is reported as unsupported and off.
 */
public class NoOpObriZoGate extends ObriZoHandler {

    @Override
    public void applyObriZo(boolean enableObriZo) {
    }

    @Override
    public boolean isObriZoSupported() {
        return false;
    }

    @Override
    public boolean isObriZoOn() {
        return false;
    }
}
