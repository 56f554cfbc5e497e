package app.gd;

import static org.junit.Assert.assertEquals;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventListener;
import com.solmetro.gd.GDAppEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * GD events are raised by the GD native library, which is not available: the test plays its part
 * by calling the listener that GdEventDispatcher.register() handed to GDAndroid.
 */
@RunWith(RobolectricTestRunner.class)
public class GdEventDispatcherTest {

    private static GDAppEventListener listenerHeldByGd() throws Exception {
        Field field = GDAndroid.class.getDeclaredField("appEventListener");
        field.setAccessible(true);
        return (GDAppEventListener) field.get(GDAndroid.getInstance());
    }

    @Test
    public void gdEventsReachEveryListenerEvenWhenOneRemovesItselfDuringDelivery() throws Exception {
        GdEventDispatcher dispatcher = GdEventDispatcher.getInstance();
        dispatcher.register();
        List<String> received = new ArrayList<>();
        GdEventListener once = new GdEventListener() {
            @Override
            public void onGDEvent(GDAppEvent event) {
                received.add("once:" + event.getEventType());
                dispatcher.removeListener(this);
            }
        };
        GdEventListener always = event -> received.add("always:" + event.getEventType());
        dispatcher.addListener(once);
        dispatcher.addListener(always);
        dispatcher.addListener(null);

        GDAppEventListener gd = listenerHeldByGd();
        gd.onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventAuthorized));
        gd.onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventPolicyUpdate));

        assertEquals(List.of("once:GDAppEventAuthorized", "always:GDAppEventAuthorized", "always:GDAppEventPolicyUpdate"), received);
        dispatcher.removeListener(always);
    }
}
