/*
 * Layout factory for AppCompat activities: it creates a CoordinatorLayout container with matching
 * CoordinatorLayout params, so children added with them fit that parent.
 */
package layout;

import android.content.Context;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CoordinatorLayoutFactory implements LayoutFactory {

    @Override
    public ViewGroup createContainer(Context context) {
        return new CoordinatorLayout(context);
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new CoordinatorLayout.LayoutParams(width, height);
    }

}
