/*
 * Wraps one named GD push channel, listens for its broadcast events and turns them into listener
 * calls or queued reconnect work. The constructor registers a receiver at once. Open stores the
 * token and notifies the listener, Error disconnects and queues a reconnect, Close queues a
 * reconnect, PingFail only disconnects, and Message notifies the listener. Reconnects are never
 * run here; they wait in a static map keyed by PendingTask until the owner runs them.
 */
package push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.net.GDConnectivityManager;
import com.solmetro.gd.push.PushChannel;
import com.solmetro.gd.push.PushChannelState;

import launcherutil.GdLogger;

import java.util.HashMap;

public class SinglePushChannel {

    /**
     * Stored as the CONNECT pending task; running it retries connectIfAvailable.
     */
    final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connectIfAvailable();
        }
    };

    private String tag;
    private PushChannel pushChannel;
    private PushChannelListener listener;
    private BroadcastReceiver receiver;
    private String token;
    /**
     * The map is static, so every SinglePushChannel shares it. Each key holds one Runnable, so
     * queuing the same kind of task twice keeps only the last one.
     */
    private static HashMap<PendingTask, Runnable> pendingTasks = new HashMap<>();

    public SinglePushChannel(String channelName, PushChannelListener listener) {
        tag = "Push Channel(" + channelName + ")";
        GdLogger.logWarningTagged(this, tag, " SinglePushChannel");
        this.listener = listener;
        pushChannel = new PushChannel(channelName);
        IntentFilter pushChannelFilter = pushChannel.prepareIntentFilter();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (PushChannel.getEventType(intent)) {
                    case Open:
                        GdLogger.logWarningTagged(this, tag, " channel open");
                        // The token is stored before the listener runs, so the registration in
                        // onChannelOpen sends the new value.
                        token = PushChannel.getToken(intent);
                        listener.onChannelOpen();
                        break;
                    case Error:
                        // -1 is the default passed to the error-code lookup.
                        int errCode = PushChannel.getErrorCode(intent, -1);
                        GdLogger.logDebugTagged(this, tag, " channel error " + errCode);
                        disconnect();
                        pendingTasks.put(PendingTask.CONNECT, connectTask);
                        break;
                    case Close:
                        GdLogger.logWarningTagged(this, tag, " channel close");
                        pendingTasks.put(PendingTask.CONNECT, connectTask);
                        break;
                    case PingFail:
                        int pingCode = PushChannel.getPingFailCode(intent, -1);
                        GdLogger.logDebugTagged(this, tag, " channel ping fail " + pingCode);
                        disconnect();
                        break;
                    case Message:
                        GdLogger.logWarningTagged(this, tag, " channel message received");
                        listener.onChannelMessage();
                }

            }
        };

        GDAndroid.getInstance().registerReceiver(receiver, pushChannelFilter);
    }

    public String getToken() {
        return token;
    }

    public final HashMap<PendingTask, Runnable> getPendingTasks() {
        return pendingTasks;
    }

    public void disconnect() {
        if (pushChannel != null) {
            GdLogger.logWarningTagged(this, tag, "Disconnecting Pushchannel & unregister event listener..");
            pushChannel.disconnect();
        }
    }

    /**
     * Issues a connect only when the network allows push channels and the channel is not already
     * Open. When push is unavailable, it does not retry by itself; after 5 ms it queues
     * connectTask for the owner to run.
     */
    public void connectIfAvailable() {
        if (GDConnectivityManager.getActiveNetworkInfo().isPushChannelAvailable()) {
            if (pushChannel.getState() != PushChannelState.Open) {
                GdLogger.logWarningTagged(this, tag, " channel connect issued");
                pushChannel.connect();
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingTasks.put(PendingTask.CONNECT, connectTask);
                }
            }, 5);
        }
    }

    /**
     * Keys of the shared pending-task map: one reconnect slot and one token-registration slot.
     */
    enum PendingTask {
        CONNECT,
        REGISTER_TOKEN
    }
}
