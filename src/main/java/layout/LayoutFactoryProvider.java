/*
 * Chooses a layout factory by activity type: coordinator layouts for AppCompat activities,
 * relative layouts otherwise.
 */
package layout;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class LayoutFactoryProvider {

    public static LayoutFactory forActivity(Activity activity) {
        return activity instanceof AppCompatActivity ?
                new CoordinatorLayoutFactory() : new RelativeLayoutFactory();
    }

}
