package com.garrobex.ema.ui.entrust;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A smart credential row offers activation until the credential is active, then deactivate, update and import. */
@RunWith(RobolectricTestRunner.class)
public class SmartCredentialListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    private View row(SmartCredentialData data) {
        SmartCredentialListAdapter adapter = new SmartCredentialListAdapter(Arrays.asList(data), context,
                new SmartCredentialActionListener() {
                    @Override
                    public void onActivate(SmartCredentialData d) {
                        actions.add("activate " + d.getId());
                    }

                    @Override
                    public void onUpdate(SmartCredentialData d) {
                        actions.add("update " + d.getId());
                    }

                    @Override
                    public void onDeactivate(SmartCredentialData d) {
                        actions.add("deactivate " + d.getId());
                    }

                    @Override
                    public void onImport(SmartCredentialData d) {
                        actions.add("import " + d.getId());
                    }
                });
        return adapter.getView(0, null, new FrameLayout(context));
    }

    @Test
    public void activeCredentialShowsItsNameAndCanBeDeactivated() {
        View row = row(new SmartCredentialData("7", "Badge", "Group A", true));
        assertEquals(View.GONE, row.findViewById(R.id.smart_credential_not_activated_buttons).getVisibility());
        assertEquals("Badge", ((TextView) row.findViewById(R.id.smart_credential_name_text)).getText().toString());
        assertEquals("Group A", ((TextView) row.findViewById(R.id.ucp_group_name_text)).getText().toString());
        row.findViewById(R.id.smart_credential_deactivate_button).performClick();
        row.findViewById(R.id.smart_credential_import_button).performClick();
        assertEquals(Arrays.asList("deactivate 7", "import 7"), actions);
    }
}
