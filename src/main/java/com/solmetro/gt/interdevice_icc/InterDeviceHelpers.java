package com.solmetro.gt.interdevice_icc;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Runs inter-device tasks on the ICC service thread.
 */
final class InterDeviceHelpers {
    private static final String TAG = InterDeviceHelpers.class.getSimpleName();

    /**
     * Posts the task to the service thread behind the messenger; a failed post is logged.
     */
    static void queueTaskForExecution(Messenger aServiceMessenger, Runnable aTask) {
        Message message = Message.obtain();
        message.obj = aTask;
        try {
            aServiceMessenger.send(message);
        } catch (RemoteException e) {
            GTLog.DBGPRINTF(12, TAG, "queueTaskForExecution() ERROR " + e.getMessage() + "\n");
        }
    }
}
