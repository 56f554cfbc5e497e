package jobs;

import security.SecurityEventReporter;
import security.SecurityEvent;

import app.jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;

public class BisTrackingJob extends Job implements Job.JobMarker
{
    private SecurityEvent event;
    private final SecurityEventReporter eventHandler;

    public BisTrackingJob(Intent intent, SecurityEventReporter eventHandler, Job.CompletionHandler jobCallback,
        JobPriority jobPriority)
    {
        super(jobCallback, jobPriority);
        this.eventHandler = eventHandler;
        // -1 marks a missing "event_pos", and then event stays null. Otherwise the value is an
        // ordinal, so it must lie within SecurityEvent.values().
        int eventOrdinal = intent.getIntExtra("event_pos", -1);

        if (eventOrdinal != -1)
        {
            this.event = SecurityEvent.values()[eventOrdinal];
        }
    }

    @Override
    protected String getJobName()
    {
        return "BisTrackingJob";
    }

    @Override
    protected void execute()
    {
       eventHandler.reportSecurityEvent(event);
    }
}
