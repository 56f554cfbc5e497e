/*
 * Performs a task and displays its outcome as success, error or info with a code.
 */
package taskrunner;

import com.garrobex.ema.ui.task_manager.ReturnData;

public interface TaskCallback {
    void showSuccess(final String message);

    void showError(final String message, final int code);

    void showInfo(final String message, final int code);

    ReturnData runTask(String... params);
}
