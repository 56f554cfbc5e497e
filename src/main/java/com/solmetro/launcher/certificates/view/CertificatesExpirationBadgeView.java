/*
 * Supplies the drawables for a certificate-expiration badge according to severity. Only MEDIUM
 * maps to a security oval and a security icon. Every other severity, null included, maps to id 0,
 * which the drawable overrides turn into a null drawable. After inflation the view binds its two
 * ImageViews by id into inherited fields.
 */
package com.solmetro.launcher.certificates.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solmetro.launcher.badge.view.BaseBadgeView;

import resourceids.DrawableIds;
import resources.ViewIds;

import launcherutil.GdLogger;

import rating.Severity;

public class CertificatesExpirationBadgeView extends BaseBadgeView
{
    public CertificatesExpirationBadgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CertificatesExpirationBadgeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns 0 as a "no icon" marker for any status other than MEDIUM. A null status is compared
     * safely with == and is logged as "null".
     */
    private static int getSecurityOvalIconId(Severity status)
    {
        GdLogger.logWarningTagged("CertificatesExpirationBadgeView", "LAUNCHER_LIB LBIS", "getSecurityOvalIconId , status:" + status);
        if (status == Severity.MEDIUM)
        {
            return DrawableIds.SECURITY_OVAL_MEDIUM;
        }
        return 0;
    }

    private static int getSecurityIconId(Severity status)
    {
        GdLogger.logWarningTagged("CertificatesExpirationBadgeView", "LAUNCHER_LIB LBIS", "getSecurityIconId , status:" + status);
        if (status == Severity.MEDIUM)
        {
            return DrawableIds.SECURITY_MEDIUM;
        }
        return 0;
    }

    @Override
    protected Drawable createOvalDrawable(Context context, Severity status)
    {
        // The severity lookup logs the status as a warning on each call.
        int id = getSecurityOvalIconId(status);
        // Context.getDrawable(0) would throw Resources.NotFoundException, so the zero marker
        // becomes a null drawable here.
        if (id == 0) {
            return null;
        }
        return context.getDrawable(id);
    }

    @Override
    protected Drawable createBadgeDrawable(Context context, Severity status)
    {
        // This mirrors createOvalDrawable but uses the plain security icon rather than the oval.
        int id = getSecurityIconId(status);
        if (id == 0) {
            return null;
        }
        return context.getDrawable(id);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are held in fields inherited from BaseBadgeView
        this.ovalView = (ImageView)findViewById(ViewIds.OVAL_ICON_VIEW_ID);
        // findViewById returns null if the id is missing, and the cast throws ClassCastException
        // if that view is not an ImageView.
        this.badgeView = (ImageView)findViewById(ViewIds.ICON_VIEW_ID);
    }

}
