package com.solmetro.launcher.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brarovia.mobilefusion.client.R;
import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.m.ChangeStatusAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import securitystatus.SecurityStatusType;
import rating.Severity;

/** The launcher button shows the BIS security status on its badge and in its description. */
@RunWith(RobolectricTestRunner.class)
public class LauncherButtonViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonDescribesTheStatusOnceTheBadgeIsShown() {
        LauncherButtonView button = LauncherButtonView.inflate2(app, null);
        BadgeViewModel badge = new BadgeViewModel();
        button.getBisBadge().setModel(badge);
        LauncherButtonViewModel model = new LauncherButtonViewModel();
        button.setModel(model);
        ImageButton image = button.findViewById(R.id.button_image);
        ImageView icon = button.findViewById(R.id.security_icon_view);

        model.setStatus(Severity.HIGH, SecurityStatusType.BIS_STATUS);
        assertEquals("Launcher", image.getContentDescription());

        badge.setStatus(Severity.HIGH);
        badge.setBadgeScaleX(1f);
        badge.setBadgeScaleY(1f);

        assertEquals("Security status: high", image.getContentDescription());
        assertNotNull(icon.getDrawable());
        assertEquals(0.5f, button.getAlpha(), 0f);
    }

    @Test
    public void noStatusShowsNoBadgeIconAndIsAppliedWithoutAnimation() {
        LauncherButtonView button = LauncherButtonView.inflate2(app, null);
        BadgeViewModel badge = new BadgeViewModel();
        badge.setStatus(Severity.MEDIUM);
        button.getBisBadge().setModel(badge);
        boolean[] done = {false};

        new ChangeStatusAction(badge, Severity.NONE).addSuccessAction(() -> done[0] = true).perform();

        assertTrue(done[0]);
        assertEquals(Severity.NONE, badge.getStatus());
        assertNull(((ImageView) button.findViewById(R.id.security_icon_view)).getDrawable());
    }
}
