/*
 * Abstraction that creates a root ViewGroup along with layout params matching that container type.
 */
package layout;

import android.content.Context;
import android.view.ViewGroup;

public interface LayoutFactory {

    ViewGroup createContainer(Context context);

    ViewGroup.LayoutParams createLayoutParams(int width, int height);

}
