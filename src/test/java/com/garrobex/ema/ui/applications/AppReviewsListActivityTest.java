package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reviews of one app over a bound service that answers getAppReviews and the owner review's
 * delete (openSession) as EMAService does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReviewsListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = new ArrayList<>();

    private static ApplicationReviewDTO review(String title) {
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setTitle(title);
        review.setRating(4);
        return review;
    }

    private AppReviewsListActivity open(int resultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    Bundle reply = new Bundle();
                    if (method.getName().equals("getAppReviews")) {
                        reply.putParcelable("owner_review", review("Mine"));
                        reply.putParcelableArrayList("users_review", new ArrayList<>(Arrays.asList(review("A"), review("B"))));
                        reply.putString("EMAErrorDescription", "failed");
                        ((ResultReceiver) args[2]).send(resultCode, reply);
                    } else if (method.getName().equals("openSession")) {
                        deleted.add((String) args[0]);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, AppReviewsListActivity.class)
                .putExtra("ApplicationId", "app-1")
                .putExtra("ApplicationName", "Mail")
                .putExtra("ReviewStatusPublic", true);
        AppReviewsListActivity activity = Robolectric.buildActivity(AppReviewsListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsTheOwnerAndUserReviewsAndEditOpensTheOwnerReview() {
        AppReviewsListActivity activity = open(0);
        assertEquals(3, ((ListView) activity.findViewById(R.id.reviews_list)).getAdapter().getCount());

        activity.onEditReview();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppReviewActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("app-1", editor.getStringExtra("ApplicationId"));
        assertEquals("Mine", editor.getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());

        // A cancelled edit keeps the owner review.
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_CANCELED, null);
        activity.onEditReview();
        assertEquals("Mine", shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
        shadowOf(activity).receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().putExtra("OwnerReview", review("Edited")));
        activity.onEditReview();
        assertEquals("Edited", shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
    }

    @Test
    public void releasesBeforeAndroid13ReadTheOwnerReviewToo() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        AppReviewsListActivity activity;
        try {
            activity = open(0);
            activity.onEditReview();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Mine", editor.getParcelableExtra("OwnerReview", ApplicationReviewDTO.class).getTitle());
    }

    @Test
    public void deleteAsksFirstThenDeletesTheOwnerReview() {
        AppReviewsListActivity activity = open(0);
        activity.onDeleteReview();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("app-1"), deleted);
    }

    @Test
    public void reviewsThatCannotBeLoadedCloseTheScreen() {
        AppReviewsListActivity activity = open(1);
        assertEquals(app.getString(R.string.app_details_reviews_unable_to_retrieve), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
