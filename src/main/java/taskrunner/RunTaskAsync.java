/*
 * Runs a runner's task off the main thread in doInBackground and hands the result to the runner's
 * onResult in onPostExecute.
 */
package taskrunner;

import android.os.AsyncTask;

import com.garrobex.ema.ui.task_manager.ReturnData;

public class RunTaskAsync extends AsyncTask<String, Void, ReturnData> {
    private final TaskRunner runner;

    RunTaskAsync(final TaskRunner runner) {
        this.runner = runner;
    }

    @Override
    protected void onPostExecute(final ReturnData returnData) {
        runner.onResult(returnData);
    }

    @Override
    protected ReturnData doInBackground(final String... strings) {
        return runner.runTask(strings);
    }
}
