package views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The enrolment progress list scrolls by a fixed 60dp per step, so each step row must be that tall
 * for the current step to stand where the first one stood.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningStepsViewTest {

    @Test
    public void theCurrentStepTakesThePlaceOfTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] steps = {"Connecting", "Authenticating", "Downloading policies", "Applying policies",
                "Installing certificates", "Installing apps", "Checking compliance", "Registering",
                "Syncing mail", "Setting up VPN", "Setting up Wi-Fi", "Finishing", "Done"};
        ProvisioningStepsView view = new ProvisioningStepsView(activity, steps);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = view.findViewById(R.id.gd_provision_steps);
        View scroll = view.findViewById(R.id.gd_scroll_view);
        int firstTop = list.getChildAt(1).getTop() - scroll.getScrollY();

        view.setCurrentStep("Installing certificates");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(firstTop, list.getChildAt(5).getTop() - scroll.getScrollY());
    }
}
