/*
 * Static helpers that wire up shared views in an activity's layout: the title text, the help
 * icon's click action, the home button's visibility, and a text watcher that toggles a button. The
 * first three look up fixed view ids in the given activity, so its content view must already be
 * set and contain those ids, or the cast call on a null view throws.
 */
package dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.ema.ui.help.HelpClickListener;
import com.brarovia.mobilefusion.client.R;

public final class ActivityHelper
{
    public static void setActivityTitle( Activity activity, int title )
    {
        ( (TextView) activity.findViewById( R.id.activity_title ) ).setText( title );
    }

    public static void setHelpAction( Activity activity, int titleId, int messageId )
    {
        // The listener receives both resource ids and is attached to the help icon, replacing any
        // earlier click listener on it.
        HelpClickListener clickListener = new HelpClickListener( activity, titleId, messageId );
        ( (ImageView) activity.findViewById( R.id.help_icon ) ).setOnClickListener( clickListener );
    }

    public static void hideHomeButton( Activity activity )
    {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        activity.findViewById( R.id.home_button ).setVisibility( View.INVISIBLE );
    }

    // Enables the button only while the watched text is not empty
    public static TextWatcher createEnableWatcher( final Button view )
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence charSequence, int start, int before, int count )
            {
                // The watcher only reacts to changes, so the button keeps its current enabled
                // state until the text is first edited.
                view.setEnabled( !TextUtils.isEmpty( charSequence.toString() ) );
            }

            @Override
            public void afterTextChanged( Editable editable )
            {

            }
        };
    }
}
