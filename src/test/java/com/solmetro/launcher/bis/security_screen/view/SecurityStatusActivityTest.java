package com.solmetro.launcher.bis.security_screen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;
import com.solmetro.launcher.d.SecurityProviderFactory;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import listing.ListAdapter2;
import rating.Severity;
import report.SeverityReport;
import listitems.ListBuilder;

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
        assertEquals(ContextCompat.getColor(activity, SeverityMapper.getPriorityValue(SecurityProviderFactory.create().getRiskLevel())),
                ((ColorDrawable) activity.findViewById(ViewIds.statusBackground).getBackground()).getColor());
        assertEquals(2, ((RecyclerView) activity.findViewById(ViewIds.recyclerView)).getAdapter().getItemCount());

        activity.findViewById(ViewIds.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyLevelIsReadableAndTheGroupsStatesStandApart() {
        SecurityStatusActivity activity = Robolectric.buildActivity(SecurityStatusActivity.class).setup().get();
        TextView statusText = activity.findViewById(ViewIds.statusText);
        for (Severity level : Severity.values()) {
            // showStatus paints the screen with the level's colour
            int background = ContextCompat.getColor(activity, SeverityMapper.getPriorityValue(level));
            assertTrue(level + " status text", ColorUtils.calculateContrast(statusText.getCurrentTextColor(), background) >= 4.5);
        }

        // a report with a group of each state and an entry of each level, and a group without entries
        SeverityReport report = new SeverityReport(new Date(), null).putSeverity(0, Severity.HIGH).putSeverity(1, Severity.HIGH)
                .putSeverity(2, Severity.LOW);
        for (Severity level : Severity.values()) {
            report.addEntry(0, level.name(), level).addEntry(1, level.name(), level);
        }
        RecyclerView list = activity.findViewById(ViewIds.recyclerView);
        ListAdapter2 adapter = (ListAdapter2) list.getAdapter();
        adapter.setModel(ListBuilder.fromReport(report));
        // the two groups (the empty one is left out), the date and the spacer
        assertEquals(4, adapter.getItemCount());
        int listBackground = ((ColorDrawable) list.getBackground()).getColor();

        ListAdapter2.ItemViewHolder todo = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(todo, 0);
        ListAdapter2.ItemViewHolder done = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(done, 1);
        // the state icons of the to-do and the done group differ once tinted with the group's level (the tint keeps
        // each icon's alpha)
        assertNotEquals(Color.alpha(((GradientDrawable) todo.itemView.findViewById(R.id.icon).getBackground()).getColor().getDefaultColor()),
                Color.alpha(((GradientDrawable) done.itemView.findViewById(R.id.icon).getBackground()).getColor().getDefaultColor()));

        // a tapped group is selected and opens; its label stays readable on the selected row
        todo.itemView.findViewById(R.id.click_target).performClick();
        adapter.bindViewHolder(todo, 0);
        int selected = ((GradientDrawable) todo.itemView.findViewById(R.id.background).getBackground()).getColor().getDefaultColor();
        TextView label = todo.itemView.findViewById(R.id.label);
        assertTrue(ColorUtils.calculateContrast(label.getCurrentTextColor(), selected) >= 4.5);
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != 1) continue;
            ListAdapter2.ItemViewHolder entry = adapter.createViewHolder(list, 1);
            adapter.bindViewHolder(entry, i);
            TextView text = entry.itemView.findViewById(R.id.header_text);
            assertTrue(text.getText() + " entry", ColorUtils.calculateContrast(text.getCurrentTextColor(), listBackground) >= 4.5);
            rows++;
        }
        assertEquals(Severity.values().length, rows);
    }
}
