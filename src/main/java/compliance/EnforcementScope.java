/*
 * Package-private scopes an enforcement can target: none, the device, the workspace or both.
 */
package compliance;

enum EnforcementScope {
    NOTHING,
    DEVICE,
    WORKSPACE,
    BOTH
}
