package layout;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DragListenerLayoutFactory {

    /**
     * The anonymous subclass runs normal dispatch first and only then falls back to the layout's
     * own listener.
     */
    private static RelativeLayout buildLayout(Context context) {
        return new DragListenerLayout(context) {
            @Override
            public boolean dispatchDragEvent(DragEvent event) {
                // Location and drop events not consumed by the children go to the layout's own listener
                return super.dispatchDragEvent(event)
                        || dispatchForAction(event, DragEvent.ACTION_DRAG_LOCATION)
                        || dispatchForAction(event, DragEvent.ACTION_DROP);
            }
        };
    }

    public static RelativeLayout createLayout(Context context) {
        return buildLayout(context);
    }

    // RelativeLayout that remembers its drag listener so that drag events can be handed to it directly
    private static class DragListenerLayout extends RelativeLayout {

        public DragListenerLayout(Context context) {
            super(context);
        }

        private View.OnDragListener dragListener;
        protected boolean dispatchForAction (DragEvent e, int actionId) {
            if (e.getAction() == actionId && dragListener != null) {
                // The listener is called with a null view, so it must not rely on that argument.
                return dragListener.onDrag(null, e);
            } else {
                return false;
            }
        }

        @Override
        public void setOnDragListener(View.OnDragListener l) {
            super.setOnDragListener(l);
            dragListener =  l;
        }
    }

}
