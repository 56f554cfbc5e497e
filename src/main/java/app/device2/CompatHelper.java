/*
 * Thin static wrappers around Parcel.readParcelable and Toast.setView; Utils.ToastThread reaches
 * setView through this class.
 */
package app.device2;

import android.os.Parcel;
import android.view.View;
import android.widget.Toast;

public class CompatHelper {
    public static <T> T readParcelable(Parcel parcel, ClassLoader classLoader) {
        return parcel.readParcelable(classLoader);
    }

    public static void setView(Toast toast, View view) {
        toast.setView(view);
    }
}
