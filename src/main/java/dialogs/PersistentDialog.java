/*
 * Dialog fragment that rebuilds an AlertDialog from a PersistentDialogModel stored in its
 * arguments, so the dialog is recreated together with the fragment. onCreateDialog picks a
 * progress or a default builder, then applies message, buttons and cancelability from the model.
 * Every button routes to this fragment's onClick, which forwards the click with the model's tag to
 * the hosting context if it implements the matching listener interface. createModel and
 * createProgressModel build models that onCreateDialog reads back under a fixed argument key.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import util.PlatformCompat;

import com.garrobex.ema.ui.util.PersistentDialogModel;

public class PersistentDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Bundle args = getArguments();
        // From API 33 the typed getParcelable is used, below it the PlatformCompat helper;
        // arguments must be set, since args is dereferenced either way.
        PersistentDialogModel model =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        args.getParcelable(
                                "PersistentDialog.key.model", PersistentDialogModel.class ) :
                        (PersistentDialogModel) PlatformCompat.getParcelable( args, "PersistentDialog.key.model" );
        if( model == null )
        {
            // Without a model the base fragment dialog is returned, with none of the content or
            // buttons below.
            return super.onCreateDialog( savedInstanceState );
        }
        AlertDialog.Builder builder;
        if( model.isRetained() )
        {
            // For a progress model, the cancel action id becomes the progress text and the
            // dismissible flag the indeterminate flag, matching createProgressModel.
            builder = DialogHelper.createProgressDialog( getContext(), model.getCancelAction(), model.isDismissible(), model.isCancelable() );
        }
        else
        {
            builder = DialogHelper.createDefaultDialog( getContext() );
            // On this path the cancel text or cancel action id becomes the dialog message.
            applyCancelButton( builder, model );
        }
        // Kept in a field so clicks can report it; a recreated fragment restores it because
        // onCreateDialog runs again from the same arguments.
        tag = model.getTag();
        // applyMessage sets the dialog title, from the message text or else the request code id.
        applyMessage( builder, model );
        applyPositiveButton( builder, model );
        applyNegativeButton( builder, model );
        applyNeutralButton( builder, model );
        // The fragment's flag is set here, rather than the builder's, so it governs dismissal by
        // back or outside tap.
        setCancelable( model.isCancelable() );

        return builder.create();
    }

    @Override
    public void onClick( DialogInterface dialog, int i )
    {
        // Any other button value is ignored.
        switch( i )
        {
            case DialogInterface.BUTTON_POSITIVE:
            {
                notifyPositive( dialog );
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL:
            {
                notifyNeutral( dialog );
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
                notifyNegative( dialog );
            }
        }
    }

    private void notifyPositive( DialogInterface dialog )
    {
        // The context is the hosting activity; if it implements no listener the click reports
        // nothing.
        if( getContext() instanceof PositiveListener )
        {
            ( (PositiveListener) getContext() ).onPositive( dialog, tag );
        }
    }

    private void notifyNeutral( DialogInterface dialog )
    {
        if( getContext() instanceof NeutralListener )
        {
            ( (NeutralListener) getContext() ).onNeutral( dialog, tag );
        }
    }

    private void notifyNegative( DialogInterface dialog )
    {
        if( getContext() instanceof NegativeListener )
        {
            ( (NegativeListener) getContext() ).onNegative( dialog, tag );
        }
    }

    private void applyCancelButton( AlertDialog.Builder builder, PersistentDialogModel model )
    {
        // Non-empty text wins over the resource id, and an id of 0 means nothing is set; the other
        // apply methods follow the same precedence.
        if( !TextUtils.isEmpty( model.getCancelText() ) )
        {
            builder.setMessage( model.getCancelText() );
        }
        else if( model.getCancelAction() != 0 )
        {
            builder.setMessage( model.getCancelAction() );
        }
    }

    private void applyMessage( AlertDialog.Builder builder, PersistentDialogModel model )
    {
        if( !TextUtils.isEmpty( model.getMessage() ) )
        {
            // The message text is used as the title here, not as the body.
            builder.setTitle( model.getMessage() );
        }
        else if( model.getRequestCode() != 0 )
        {
            builder.setTitle( model.getRequestCode() );
        }
    }

    private void applyPositiveButton( AlertDialog.Builder builder, PersistentDialogModel model )
    {
        if( !TextUtils.isEmpty( model.getPositiveText() ) )
        {
            builder.setPositiveButton( model.getPositiveText(), this );
        }
        else if( model.getPositiveAction() != 0 )
        {
            builder.setPositiveButton( model.getPositiveAction(), this );
        }
    }

    private void applyNegativeButton( AlertDialog.Builder builder, PersistentDialogModel model )
    {
        if( !TextUtils.isEmpty( model.getNegativeText() ) )
        {
            builder.setNegativeButton( model.getNegativeText(), this );
        }
        else if( model.getNegativeAction() != 0 )
        {
            builder.setNegativeButton( model.getNegativeAction(), this );
        }
    }

    private void applyNeutralButton( AlertDialog.Builder builder, PersistentDialogModel model )
    {
        if( !TextUtils.isEmpty( model.getNeutralText() ) )
        {
            builder.setNeutralButton( model.getNeutralText(), this );
        }
        else if( model.getNeutralAction() != 0 )
        {
            builder.setNeutralButton( model.getNeutralAction(), this );
        }
    }

    public static PersistentDialogModel createModel( final String title )
    {
        // Gives a model with only a title; buttons and other settings must be set on the model by
        // the caller.
        return new PersistentDialogModel( title );
    }

    public static PersistentDialogModel createProgressModel( final String title, int cancel,
                                                             boolean indeterminate, boolean cancelable )
    {
        // Example: a cancel id, true, false gives a non-cancelable progress dialog with an
        // indeterminate bar showing that string.
        return new PersistentDialogModel( title )
                .setRetained( true )
                .setCancelAction( cancel )
                .setDismissible( indeterminate )
                .setCancelable( cancelable );
    }

    /**
     * Implemented by the hosting context to receive clicks with the dialog's tag; the other two
     * interfaces work the same way.
     */
    public interface PositiveListener
    {
        void onPositive( DialogInterface dialog, String tag );
    }

    public interface NeutralListener
    {
        void onNeutral( DialogInterface dialog, String tag );
    }

    public interface NegativeListener
    {
        void onNegative( DialogInterface dialog, String tag );
    }

    /**
     * Tag of the current model, passed to every listener call.
     */
    private String tag;
}
