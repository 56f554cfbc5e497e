// Stand-in for AndroidX enterprise-feedback's KeyedAppStatesService (androidx.enterprise:enterprise-feedback,
// not served by the registries this build reaches): the service that managed apps send keyed app states to.
// Only the member the client overrides is here; the stand-in does not accept bindings.
package androidx.enterprise.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collection;

public abstract class KeyedAppStatesService extends Service {

    public abstract void onReceive(Collection<ReceivedKeyedAppState> states, boolean requestSync);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
