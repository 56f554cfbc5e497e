/*
 * Full-screen view of the security state. It colours the background, labels the status and sets
 * the toolbar icon from the provider's current risk level, and lists the detail items built from
 * the provider's report. The screen is drawn once in onCreate. Between onStart and onStop it is
 * registered as a provider listener and posts its visibility on the event bus. Item clicks that
 * produce a URL open it, or show a toast.
 */
package com.solmetro.launcher.bis.security_screen.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.launcher.d.SecurityProviderFactory;
import com.solmetro.launcher.d.SecurityProvider;

import resourceids.LayoutIds;
import resources.ViewIds;

import launcherutil.EventBus;
import launcherutil.ServiceLauncher;

import rating.Severity;

import report.SeverityReport;

import severity.ResultListener;
import severity.SeverityMapper;

import listitems.ListBuilder;

import listing.ListAdapter2;

public class SecurityStatusActivity extends AppCompatActivity implements SecurityProvider.RiskListener,
                                                                                ResultListener {

    private final ListAdapter2 adapter = new ListAdapter2(this);
    private final SecurityProvider securityProvider = SecurityProviderFactory.create();
    private SecurityStatusToolbar toolbar;
    private View rootView;
    private TextView statusText;

    public static void start(Activity caller) {
        Intent intent = new Intent(caller, SecurityStatusActivity.class);
        caller.startActivity(intent);
    }

    @Override
    public void onRiskLevelChanged(Severity status) {

    }

    @Override
    public void onResult(String url) {
        ServiceLauncher.openUrlOrToast(url, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GDAndroid.getInstance().activityInit(this);
        // GD activity setup runs before the layout is inflated, and every view lookup below
        // depends on that layout.
        setContentView(LayoutIds.securityStatusActivity);
        rootView = findViewById(ViewIds.statusBackground);
        statusText = findViewById(ViewIds.statusText);
        // The toolbar has to be found before showStatus(), which sets its icon.
        initToolbar();
        initRecyclerView();
        showStatus(securityProvider.getRiskLevel());
        showItems(securityProvider.getSecurityStatusDetails2());
        // This resets the scroll after the content is filled, so the screen opens at the top.
        findViewById(ViewIds.scrollContainer).scrollTo(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.post(true, "launchpad_activity_visibility_change");
        securityProvider.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        securityProvider.removeListener(this);
        // The hidden event is skipped in multi-window mode, so a stop there does not report the
        // screen as gone.
        if (!isInMultiWindowMode()) {
            EventBus.post(false, "launchpad_activity_visibility_change");
        }
    }

    private void showStatus(Severity status) {
        toolbar.setSecurityStatus(status);
        // The severity is mapped to a colour resource id, and the colour is read with
        // ContextCompat.
        rootView.setBackgroundColor(ContextCompat.getColor(this, SeverityMapper.getPriorityValue(status)));
        statusText.setText(SeverityMapper.getPriorityLabel(status));
    }

    private void initToolbar() {
        toolbar = findViewById(ViewIds.toolbar);
        // The back button only closes this activity, returning to whatever started it.
        toolbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showItems(SeverityReport report) {
        adapter.setModel(ListBuilder.fromReport(report));
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(ViewIds.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

}
