/*
 * Posts a reauthentication notification that opens ConfirmCredentialsActivity when tapped, then
 * returns an empty bundle. buildResult builds the activity intent through the platform activity
 * launcher and adds the activation type stored in the database under "activationType". It then
 * wraps that intent in a pending intent and hands it to the notification helper. The activity
 * itself is not started here.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.config.ActivityLauncher;
import app.jobs.Job;
import app.jobs.JobPriority;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.ui.policy.ConfirmCredentialsActivity;

public class ShowConfirmPersonalCredentialsDialogJob extends ResultReceiverJob {

    public ShowConfirmPersonalCredentialsDialogJob(final Intent intent,
                                                   final Job.CompletionHandler completionHandler,
                                                   final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle buildResult() {
        final ActivityLauncher activityLauncher = ServiceContainer.getInstance()
                .getPlatformManager().getActivityLauncher();
        final Intent activityIntent = activityLauncher.createIntent(ConfirmCredentialsActivity.class);
        activityIntent.putExtra("activationType", ServiceContainer.getInstance()
                .getDb().getActivationType());
        // setFlags replaces any flags the launcher may have set on the intent, leaving only
        // FLAG_ACTIVITY_NEW_TASK.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 is combined with FLAG_UPDATE_CURRENT. That flag lets a matching existing
        // pending intent have its extras replaced, for example by a changed activation type.
        final PendingIntent pendingIntent = activityLauncher.createActivityPendingIntent(
                1,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ServiceContainer.getInstance().getNotificationHelper().showReauthNotification(pendingIntent);
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "ShowConfirmPersonalCredentialsDialogJob";
    }
}
