/*
 * Support message policy that accepts and discards every message. The constructor ignores its
 * context and component arguments.
 */
package defaults;

import android.content.ComponentName;
import android.content.Context;

import app.config.SupportMessagePolicy;

/*
    No-op implementation of the support messages policy
* */

public class DefaultSupportMessagePolicy implements SupportMessagePolicy {
    public DefaultSupportMessagePolicy(Context context, ComponentName componentName) {
    }

    @Override
    public void setLongSupportMessage(String message) {
    }

    @Override
    public void setShortSupportMessage(String message) {
    }
}
