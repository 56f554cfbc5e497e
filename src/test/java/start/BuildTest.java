package start;

import static org.junit.Assert.assertEquals;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build: the resource package that aapt wrote is the one Robolectric loads for the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildTest {

    @Test
    public void appResourcesLoad() {
        assertEquals("MobileFusion", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
