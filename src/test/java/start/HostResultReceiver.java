package start;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's part: takes the place of Robolectric's ResultReceiver shadow, which calls onReceiveResult on the
 * sender's thread, so that Android's own send runs: a local receiver's result is posted to the handler it was
 * given (called at once without one).
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
