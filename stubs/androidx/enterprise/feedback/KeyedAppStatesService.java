// Stand-in for AndroidX enterprise-feedback's KeyedAppStatesService (androidx.enterprise:enterprise-feedback,
// not served by the registries this build reaches): the service that managed apps bind to (action
// androidx.enterprise.feedback.action.APP_STATES) and send keyed app states to. Its message layout is the stand-in's
// own: a Message whose data holds "states", a list of Bundles ("key", "severity", "message", "data"), and
// "requestSync". The sender's package is the one of the message's sending uid; each state is stamped with its arrival.
package androidx.enterprise.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collection;

public abstract class KeyedAppStatesService extends Service {

    public abstract void onReceive(Collection<ReceivedKeyedAppState> states, boolean requestSync);

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new Handler(Looper.getMainLooper(), message -> {
            String sender = getPackageManager().getNameForUid(message.sendingUid);
            ArrayList<Bundle> sent = message.getData().getParcelableArrayList("states");
            ArrayList<ReceivedKeyedAppState> states = new ArrayList<>();
            for (Bundle state : sent) {
                states.add(new ReceivedKeyedAppState(sender, state.getString("key"), state.getInt("severity"),
                        state.getString("message"), state.getString("data"), System.currentTimeMillis()));
            }
            onReceive(states, message.getData().getBoolean("requestSync"));
            return true;
        })).getBinder();
    }
}
