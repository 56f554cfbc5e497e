/*
 * Layout factory for non-AppCompat activities. Its container is a RelativeLayout that forwards
 * drag-location and drop events its children leave unhandled to its own drag listener, and its
 * params are RelativeLayout params.
 */
package layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RelativeLayoutFactory implements LayoutFactory {

    @Override
    public ViewGroup createContainer(Context context) {
        return DragListenerLayoutFactory.createLayout(context);
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

}
