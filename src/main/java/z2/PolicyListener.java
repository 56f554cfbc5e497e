/*
 * Callback pair invoked by the policy sources shown, onPoliciesUpdated first and then
 * onUpdateComplete.
 */
package z2;

public interface PolicyListener {
    void onUpdateComplete();

    void onPoliciesUpdated();
}
