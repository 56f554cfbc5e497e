/*
 * A FrameLayout that, after inflation, keeps a reference to its child certificate badge, found by
 * id. A static helper finds the mark view in an activity's layout.
 */
package com.solmetro.launcher.certificates.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import resources.ViewIds;

public class CertificatesMarkView extends FrameLayout {

    CertificatesExpirationBadgeView certBadge;

    public CertificatesMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null if the activity's current layout has no view with this id.
     */
    public static CertificatesMarkView getCertMarkView(Activity activity) {
        return (CertificatesMarkView) activity.findViewById(ViewIds.CERT_MARK_ID);
    }

    /**
     * Stays null until onFinishInflate has run.
     */
    public CertificatesExpirationBadgeView getCertBadge() {
        return certBadge;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.certBadge = (CertificatesExpirationBadgeView) findViewById(ViewIds.CERT_BADGE_ID);
    }

}
