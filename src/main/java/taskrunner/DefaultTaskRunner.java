/*
 * Runs a task through a callback, either directly or on a background task, and routes the result
 * to one of three display methods.
 */
package taskrunner;

import com.garrobex.ema.ui.task_manager.ReturnData;

public class DefaultTaskRunner implements TaskRunner {
    /**
     * Static, so the latest constructor or setCallback call replaces the callback for every
     * instance.
     */
    private static TaskCallback callback;

    public DefaultTaskRunner(final TaskCallback callback) {
        DefaultTaskRunner.setCallback(callback);
    }

    public static void setCallback(final TaskCallback callback) {
        DefaultTaskRunner.callback = callback;
    }

    private static TaskCallback getCallback() {
        return callback;
    }

    @Override
    public void onResult(final ReturnData data) {
        // Success wins; otherwise a complete result is an error and an incomplete one is
        // informational.
        if (data.getSuccess()) {
            getCallback().showSuccess(data.getMessage());
        } else if (data.isComplete()) {
            getCallback().showError(data.getMessage(), data.getCode());
        } else {
            getCallback().showInfo(data.getMessage(), data.getCode());
        }
    }

    @Override
    public ReturnData runTask(final String... strings) {
        return callback.runTask(strings);
    }

    public void runInBackground(final String... strings) {
        new RunTaskAsync(this).execute(strings);
    }
}
