package app.jobs;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import state.ActivationState;

/**
 * Says whether jobs may run and act. Jobs are enabled once a completion handler has been
 * registered by the service initialization; an action is allowed for a registered handler while
 * the device is activated (unless non-activated is allowed) and no obsolete-version upgrade has
 * happened (unless obsolete is allowed).
 */
public class JobPolicy
{
    private final Db db;
    private final Set<Job.CompletionHandler> registered = Collections.synchronizedSet(new HashSet<Job.CompletionHandler>());

    public JobPolicy(Db db)
    {
        this.db = db;
    }

    public void registerCompletion(Job.CompletionHandler handler)
    {
        registered.add(handler);
    }

    public boolean isEnabled()
    {
        return !registered.isEmpty();
    }

    public boolean allowAction(Job.CompletionHandler handler, boolean allowNonActivated, boolean allowObsolete)
    {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        boolean obsolete = profile != null && profile.getObsoleteVersionUpgradeOccurred();
        boolean activated = profile != null && profile.getActivationStatus().equals(ActivationState.ACTIVATED);
        return registered.contains(handler) && (allowObsolete || !obsolete) && (allowNonActivated || activated);
    }
}
