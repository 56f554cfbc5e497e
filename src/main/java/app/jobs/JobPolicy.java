package app.jobs;

import com.brarovia.mobilefusion.client.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Says whether jobs may run, and passes the jobs' foreground requests to the service. Jobs are
 * enabled once a completion handler has been registered by the service initialization.
 */
public class JobPolicy
{
    private final Set<Job.CompletionHandler> registered = Collections.synchronizedSet(new HashSet<Job.CompletionHandler>());

    public void registerCompletion(Job.CompletionHandler handler)
    {
        registered.add(handler);
    }

    public boolean isEnabled()
    {
        return !registered.isEmpty();
    }

    /**
     * Asks the service behind the handler to show or leave its foreground notification, and gives
     * back whether it was in the foreground before, so a job can restore that state afterwards.
     * The second flag (true where activation-time work begins) selects nothing more: the service
     * has one foreground text.
     */
    public boolean allowAction(Job.CompletionHandler handler, boolean foreground, boolean activationWork)
    {
        return handler.checkGate(foreground, R.string.service_notification_title);
    }
}
