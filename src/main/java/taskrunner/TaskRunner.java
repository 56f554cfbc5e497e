/*
 * Runs a task from string parameters and consumes the returned result.
 */
package taskrunner;

import com.garrobex.ema.ui.task_manager.ReturnData;

public interface TaskRunner {
    void onResult(ReturnData result);

    ReturnData runTask(String... params);
}
