/*
 * Keeps one push channel connection and registers that channel's token with the web-apps backend
 * once the channel opens. The SinglePushChannel built in the constructor calls back into
 * onChannelOpen, which runs registerTask, and into onChannelMessage, which schedules a task with
 * delay 0. A registration that fails with HTTP status 500 or above is parked in the channel's
 * pending-task map until a later flushPendingTasks call; any other failure is only logged.
 * initialize must run before getInstance returns anything but null.
 */
package push;

import launcherutil.GdLogger;

import apiclient.ApiResponse;
import apiclient.ResponseCallback;

import apiclient.Request;

import webapps.WebAppsManager;

import com.solmetro.launcher.scheduler.ScheduledTask;

public class PushChannelManager implements PushChannelListener {
    /**
     * Requests registration of the channel token. Its callback logs the outcome, and on a
     * server-side error it stores this same Runnable as the REGISTER_TOKEN pending task so that a
     * flush retries it.
     */
    final Runnable registerTask = new Runnable() {
        ResponseCallback responseCallback=new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, Request failure) {
                String statusMes;
                if (response.isSuccessful()) {
                    statusMes = "GNP Token successfully registered.";
                } else {
                    // Statuses of 500 and up count as retryable: for example, 503 is parked, while
                    // 404 falls through to the failure message.
                    if (response.getHttpStatus() >= 500) {

                        GdLogger.logWarningTagged(this, "Push Channel", "GNP Registration failed due to server side error " + response.getHttpStatus() + ". Moving registration to pending tasks.");
                        channel.getPendingTasks().put(SinglePushChannel.PendingTask.REGISTER_TOKEN, registerTask);
                        return;
                    }
                    statusMes = "GNP Token registration failed. HTTP Status " + response.getHttpStatus();
                }
                GdLogger.logWarningTagged(this, "Push Channel", statusMes);
            }
        };
        @Override
        public void run() {

            // The token is read when the task runs, so a retry sends whatever token the channel
            // received most recently.
            WebAppsManager.getInstance().requestGnpToken(channel.getToken(), responseCallback);
        }

    };

    private static PushChannelManager instance;

    public static PushChannelManager getInstance() {
        return instance;
    }

    private SinglePushChannel channel;

    public PushChannelManager() {
        channel = new SinglePushChannel("com.garrobex.launcher.pushchannel.uemappstore", this);
    }

    /**
     * Creates and connects the singleton only on the first call; later calls do nothing.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new PushChannelManager();
            instance.connect();
        }
    }

    private void runPendingTask(SinglePushChannel.PendingTask task) {
        Runnable pendingTask = channel.getPendingTasks().get(task);
        if (pendingTask != null) {
            pendingTask.run();
        }
    }

    /**
     * Runs at most one pending task. CONNECT takes priority over REGISTER_TOKEN, because a
     * successful connect raises an Open event whose onChannelOpen registers the token anyway. The
     * clear runs after the chosen task, so any entry that task adds synchronously is discarded as
     * well.
     */
    public void flushPendingTasks() {

        if (channel.getPendingTasks().containsKey(SinglePushChannel.PendingTask.CONNECT)) {
            runPendingTask(SinglePushChannel.PendingTask.CONNECT);
        } else if (channel.getPendingTasks().containsKey(SinglePushChannel.PendingTask.REGISTER_TOKEN)) {
            runPendingTask(SinglePushChannel.PendingTask.REGISTER_TOKEN);
        }
        channel.getPendingTasks().clear();
    }

    @Override
    public void onChannelOpen() {

        registerTask.run();
    }

    public void connect() {
        channel.connectIfAvailable();
    }

    @Override
    public void onChannelMessage() {
        // Schedules with delay 0 for every incoming message; the message content is not read here.
        ScheduledTask.schedule(0);
    }
}
