/*
 * Disables the personal-side client activity on a device in either AFW mode, but only when no
 * failed upgrade is recorded and the personal side is not already disabled.
 */
package app.jobs;

import app.ServiceContainer;

public class DisablePersonalSideClientJob extends Job
{
    private final ServiceContainer services;

    public DisablePersonalSideClientJob(ServiceContainer services, CompletionHandler handler, JobPriority jobInfo)
    {
        super(handler, jobInfo);

        this.services = services;
    }

    /**
     * The mode strings are compared case-insensitively, so "afw_full_control" also counts. Unlike
     * the base canRun, activation and policy-enabled state are not checked.
     */
    @Override
    protected boolean canRun() {
        String currentDeviceMode = services.getDb().getDirectBootManagementType();

        boolean deviceInCorrectModeForProvisioning = ("AFW_FULL_CONTROL".equalsIgnoreCase(currentDeviceMode)
                || "AFW_USER_PRIVACY".equalsIgnoreCase(currentDeviceMode));

        return !hasFailedUpgrade() &&
                deviceInCorrectModeForProvisioning &&
                !services.getPlatformManager().isPersonalDisabled();
    }

    @Override
    protected void execute()
    {
        // The policy is queried before disabling, allowing non-activated and obsolete states. When
        // it answers false, a second query with both disallowed follows the disable call.
        boolean activating = isActionAllowed(true, true);

        services.getPlatformManager().disablePersonalCsrActivity();

        if (!activating)
        {
            isAllowed(false);
        }
    }

    @Override
    protected String getJobName()
    {
        return "DisablePersonalSideClientJob";
    }
}
