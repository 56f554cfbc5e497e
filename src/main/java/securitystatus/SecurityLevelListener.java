/*
 * Callbacks for changes in a float security level and its Severity status.
 */
package securitystatus;

import rating.Severity;

public interface SecurityLevelListener {

    public void onLevelChanged(float currentValue);

    public void onLevelIncreased(float currentValue);

    public void onLevelDecreased(float lastValue);

    public void onStatusChanged(Severity currentStatus);
}
