/*
 * Launches system intents to uninstall a package, to install a local APK through a FileProvider
 * URI, or to open a store listing. uninstallProfile treats the profile name as the package name
 * and starts the intent for a result with request code UNINSTALL_RESULT, so the calling activity's
 * onActivityResult sees that code. installApk rethrows a missing file to the caller but only logs
 * other failures; openMarket logs only when no activity can handle its intent.
 */
package dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.garrobex.ema.service.persistence.ApplicationProfile;

import java.io.File;
import java.io.FileNotFoundException;

import logging.ReportLogger;
import lombok.SneakyThrows;

public class AppInstaller
{
    public static void uninstallProfile( Activity activity, ApplicationProfile profile )
    {
        // With a null activity or profile the call does nothing.
        if( activity != null && profile != null )
        {
            Uri packageUri = Uri.parse( "package:" + profile.getProfileName() );
            Intent intent = new Intent( Intent.ACTION_DELETE, packageUri );
            activity.startActivityForResult( intent, UNINSTALL_RESULT );
        }
    }

    @SneakyThrows
    public static void installApk( final Context context, final String filePath, final String displayName ) throws FileNotFoundException
    {
        try
        {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            final File apkFile = new File( filePath );
            // Checked before building the URI so a missing file reaches the caller as
            // FileNotFoundException with its path instead of being logged.
            if( !apkFile.exists() )
            {
                throw new FileNotFoundException( "Apk file " + filePath + " is not found" );
            }
            // The authority must match a FileProvider declared for the app; a file outside that
            // provider's configured paths makes getUriForFile throw IllegalArgumentException,
            // which the generic catch below logs.
            intent.setDataAndType( FileProvider.getUriForFile( context.getApplicationContext(), "com.brarovia.mobilefusion.client.fileprovider", apkFile ),
                    "application/vnd.android.package-archive" );
            // NEW_TASK is needed because the context may not be an activity, and the read grant
            // lets the installer open the content URI.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION );
            context.startActivity( intent );
        }
        catch( FileNotFoundException ex )
        {
            // Rethrown so the generic catch below does not swallow it.
            throw ex;
        }
        catch( Exception e )
        {
            ReportLogger.getInstance().log( ReportLogger.errorLevel, AppInstaller.class, "Failed to install app: " + displayName );
        }
    }

    public static void openMarket( final Context context, final String packageName, final String displayName )
    {
        try
        {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            // The market scheme is handled by an installed store app; with none, startActivity
            // throws ActivityNotFoundException.
            intent.setData( Uri.parse( "market://details?id=" + packageName ) );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        }
        catch( final ActivityNotFoundException e )
        {
            ReportLogger.getInstance().log( ReportLogger.errorLevel, AppInstaller.class, "Failed to install app: " + displayName );
        }
    }

    /**
     * Request code passed with the uninstall intent.
     */
    private static final int UNINSTALL_RESULT = 1;
}
