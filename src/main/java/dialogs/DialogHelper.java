/*
 * Builds dialog builders in the shared dialog theme, sizes a list view to its content, turns a
 * server address into a display name, and initializes the Good SDK for an activity according to
 * activation state. createTitledProgressDialog adds a title on top of createProgressDialog, and
 * PersistentDialog uses createProgressDialog and createDefaultDialog. Builders are returned
 * without being shown, so callers can still add buttons before create(). The remaining methods are
 * small device and profile checks.
 */
package dialogs;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.solmetro.gd.ApplicationState;
import com.solmetro.gd.GDAndroid;
import com.brarovia.mobilefusion.client.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DialogHelper
{
    public static AlertDialog.Builder createTitledProgressDialog( Context context,
                                                                  @StringRes int title,
                                                                  @StringRes int message,
                                                                  boolean indeterminate,
                                                                  boolean cancelable )
    {
        return createProgressDialog( context, message, indeterminate, cancelable )
                .setTitle( title );
    }

    public static AlertDialog.Builder createProgressDialog( Context context,
                                                            @StringRes int message,
                                                            boolean indeterminate,
                                                            boolean cancelable )
    {
        // Inflated without a parent because the dialog supplies one later; the lint suppression
        // covers that.
        @SuppressLint( "InflateParams" ) View view = LayoutInflater.from( context )
                .inflate( R.layout.progress_dialog, null, false );
        ProgressBar bar = view.findViewById( R.id.progress_dialog_bar );
        TextView text = view.findViewById( R.id.progress_dialog_text );
        text.setText( message );
        // The message is a string resource id; indeterminate decides whether the bar animates or
        // shows a progress value.
        bar.setIndeterminate( indeterminate );
        // cancelable controls whether back or an outside tap dismisses the dialog.
        return new AlertDialog.Builder( context, R.style.DefaultDialogTheme )
                .setView( view )
                .setCancelable( cancelable );
    }

    public static AlertDialog.Builder createDefaultDialog( Context context )
    {
        return new AlertDialog.Builder( context, R.style.DefaultDialogTheme )
                .setIcon( R.drawable.icon )
                .setTitle( R.string.app_name );
    }

    // Sizes the list view so that all of its items are shown without scrolling
    public static void fitListViewHeight( ListView listView, Activity container, boolean fitLastDivider, int offset )
    {
        ListAdapter listAdapter = listView.getAdapter();
        if( listAdapter == null )
        {
            // Without an adapter the list keeps its current height.
            return;
        }
        float totalHeight = 0;
        // The width used is the display width minus the list's horizontal padding and the caller's
        // offset.
        final int extraSpaceValue = listView.getPaddingLeft() + listView.getPaddingRight() +
                offset;
        // Measuring the list at an exact width first gives a measured width that each item is then
        // measured against.
        listView.measure( View.MeasureSpec.makeMeasureSpec( container.getWindowManager()
                                                                    .getDefaultDisplay()
                                                                    .getWidth() - extraSpaceValue, View.MeasureSpec.EXACTLY ),
                          View.MeasureSpec.UNSPECIFIED );
        final int widthSpec = View.MeasureSpec.makeMeasureSpec( listView.getMeasuredWidth(), View.MeasureSpec.EXACTLY );
        for( int i = 0; i < listAdapter.getCount(); i++ )
        {
            // A null convertView makes the adapter build a fresh view for each item, so the cost
            // grows with the item count.
            View listItem = listAdapter.getView( i, null, listView );
            listItem.measure( widthSpec, View.MeasureSpec.UNSPECIFIED );

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n items have n - 1 dividers between them; fitLastDivider adds one more. Example: 3 items
        // of 40 px with 2 px dividers give 124, or 126 with the last divider.
        if( fitLastDivider )
        {
            params.height = (int) totalHeight + listView.getDividerHeight() * listAdapter.getCount();
        }
        else
        {
            params.height = (int) totalHeight + listView.getDividerHeight() * ( listAdapter.getCount() - 1 );
        }
        listView.setLayoutParams( params );
        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout();
    }

    /**
     * A value with a scheme gives only its host part, dropping port and path; a bare host name
     * fails URL parsing and goes to the fallback; null gives the unknown-host string.
     */
    public static String getHostDisplayName( String host, Resources resources )
    {
        if( host == null )
        {
            return resources.getString( R.string.unknown_host_name );
        }
        String name;
        try
        {
            name = new URL( host ).getHost();
        }
        catch( MalformedURLException e )
        {
            // Only the scheme prefixes are stripped here, so any port or path stays in the name.
            name = host.replace( "https://", "" ).replace( "http://", "" );
        }
        // A value that parses but has no host, such as a file URL, ends up with an empty name.
        if( TextUtils.isEmpty( name ) )
        {
            name = resources.getString( R.string.unknown_host_name );
        }
        return name;
    }

    // Initializes the Good SDK for the activity when the container is activated
    // (or, unless excluded, still activating)
    public static boolean activateGoodSdk( Context context, Activity activity, boolean excludeActivating )
    {
        ApplicationState.ActivationState state = new ApplicationState().getActivationState( context );
        boolean activated = state == ApplicationState.ActivationState.EActivated;
        if( !excludeActivating )
        {
            // Without the exclusion, the in-progress and foreground-required states count as
            // activated too.
            activated |= state == ApplicationState.ActivationState.EActivationInProgress;
            activated |= state == ApplicationState.ActivationState.EActivatingForegroundRequired;
        }
        if( activated )
        {
            // activityInit runs only for an accepted state; the return value tells the caller
            // whether it ran.
            GDAndroid.getInstance().activityInit( activity );
        }
        return activated;
    }

    public static boolean initGoodSdk( Context context, Activity activity )
    {
        // Accepts only the fully activated state.
        return activateGoodSdk( context, activity, true );
    }

    public static boolean isSmallScreen( Context context )
    {
        // Both dimensions must be under the limits: a 320 dp wide screen is not small whatever its
        // height.
        return context.getResources().getConfiguration().screenWidthDp < 320 &&
                context.getResources().getConfiguration().screenHeightDp < 426;
    }

    public static boolean isProfileAllowed( ApplicationProfile profile )
    {
        // The profile must not be null; its flag selects the personal or the other side to check
        // for the package.
        return ServiceContainer.getInstance().getPlatformManager()
                .getApplicationManager()
                .isAppPresent( profile.getProfileName(), profile.isPersonalSide() );
    }

    public static boolean isSpecialDevice()
    {
        // Locale.ENGLISH keeps the lowercase mapping independent of the device language, so the
        // model or device name compares against the lowercase entries below.
        return specialDevices.contains( Build.MODEL.toLowerCase( Locale.ENGLISH ) ) ||
                specialDevices.contains( Build.DEVICE.toLowerCase( Locale.ENGLISH ) );
    }

    /**
     * Fixed-size list; entries must stay lowercase to match the lowered lookups.
     */
    private static final List<String> specialDevices = Arrays.asList( "jet", "vm300" );
}
