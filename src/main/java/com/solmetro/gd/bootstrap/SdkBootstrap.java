/*
 * Sets up the SIS proxy with this SDK's listeners and providers, and assigns the primer telemetry
 * status codes. This runs once, when the class is first initialized. A single static primer
 * listener is shared by every instance and read and replaced through the getter and setter.
 */
package com.solmetro.gd.bootstrap;

import com.solmetro.gd.cis.ActivityStatusListener;
import com.solmetro.gd.cis.LocationInfoProvider;
import com.solmetro.gd.cis.SisLogger;
import com.solmetro.gd.cis.UiActionListener;
import com.solmetro.gd.location.LocationListener2;
import com.solmetro.gd.ocr.PrimerListener;
import com.solmetro.gd.swipe.SwipeTouchListenerProvider;
import com.solmetro.gd.ui.utils.sis.SISProxy;
import com.solmetro.gd.ui.utils.sis.TelemetryManagerConstants;

public final class SdkBootstrap implements com.solmetro.gd.component.SdkComponent
{
    private static PrimerListener primerListener;

    /**
     * Runs before any instance or static member of this class is used. One listener object serves
     * both the location dialog hook and the UX action hook.
     */
    static
    {
        // Set up SIS SDK Wrapper
        final UiActionListener uiActionListener = new UiActionListener();

        SISProxy.setLocationDialogListener(uiActionListener);
        SISProxy.setUXActionListener(uiActionListener);

        SISProxy.setLocationInfoProvider(new LocationInfoProvider());
        SISProxy.setActivityStatusListener(new ActivityStatusListener());
        SISProxy.setLogger(new SisLogger());
        SISProxy.setTouchListenersProvider(new SwipeTouchListenerProvider());

        TelemetryManagerConstants.PRIMER_WAITING_FOR_USER_ACTION = -1;
        TelemetryManagerConstants.PRIMER_AGREED = 0;
        TelemetryManagerConstants.PRIMER_MAY_BE_LATER = 1;
        TelemetryManagerConstants.PRIMER_DISAGREED_WITH_NEVER_ASK_AGAIN = 2;
    }

    public final void setLocationListener(final LocationListener2 locationListener2)
    {

    }

    public final PrimerListener getPrimerListener()
    {
        return primerListener;
    }

    public final void setPrimerListener(final PrimerListener primerListener)
    {
        // The field is static, so this replaces the listener that every instance returns.
        SdkBootstrap.primerListener = primerListener;
    }
}
