/*
 * Toolbar for the security status screen. It shows an icon chosen by severity and exposes its back
 * button.
 */
package com.solmetro.launcher.bis.security_screen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import resources.ViewIds;

import rating.Severity;

import severity.SeverityMapper;

public class SecurityStatusToolbar extends LinearLayout {

    private ImageView icon;

    public SecurityStatusToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurityStatusToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The icon is looked up once, after inflation. setSecurityStatus() fails if it is called
        // before that.
        icon = findViewById(ViewIds.statusIcon);
    }

    /**
     * The button is looked up on each call, so this works only after the child views exist.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        findViewById(ViewIds.backButton).setOnClickListener(listener);
    }

    public void setSecurityStatus(Severity status) {
        icon.setBackgroundResource(SeverityMapper.getPriorityIcon(status));
    }

}
