package com.solmetro.launcher.bis.security_screen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmetro.launcher.d.SecurityProviderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.ViewIds;
import severity.SeverityMapper;

/**
 * The security status screen shows the security provider's risk level and its report (without threat data: the
 * date row and the spacer); its toolbar's back button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityStatusActivityTest {

    @Test
    public void showsTheRiskLevelAndTheReportAndBackCloses() {
        SecurityStatusActivity activity = Robolectric.buildActivity(SecurityStatusActivity.class).setup().get();

        assertEquals(activity.getString(SeverityMapper.getPriorityLabel(SecurityProviderFactory.create().getRiskLevel())),
                ((TextView) activity.findViewById(ViewIds.statusText)).getText().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(ViewIds.recyclerView)).getAdapter().getItemCount());

        activity.findViewById(ViewIds.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
