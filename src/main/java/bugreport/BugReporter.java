/*
 * Gathers client logs into an archive in a cache directory and delivers it as an email attachment
 * through a GD inter-app service. getLogDirectory builds the archive, getRecipientAddress picks
 * the first registered provider of the send-email service, and sendBugReport copies the archive
 * into the GD file store before asking that provider to mail it by bare file name. getLogUri
 * exposes a file as a FileProvider content URI, and requestBugReport separately asks the device
 * policy service for a platform bug report. Failures surface as SendBugReportException.
 */
package bugreport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.device2.SendBugReportException;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceType;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceException;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import logging.ReportLogger;

public class BugReporter {

    private static final ReportLogger logger = ReportLogger.getInstance();

    private final Context context;

    public BugReporter(Context context) {
        this.context = context;
    }

    /**
     * Copies the file into the GD file system under its bare file name. Read or write failures
     * become SendBugReportException.
     */
    private void copyToSecureStore(File sourceFile) throws SendBugReportException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            try {
                // The store entry takes only the source's bare name, which is the same name
                // sendBugReport later lists as the attachment.
                outputStream = GDFileSystem.openFileOutput(sourceFile.getName(), 0);
                inputStream = new FileInputStream(sourceFile);
                // Copies in 4096-byte chunks and writes only the bytesRead actually filled, so a
                // short final chunk adds no stray bytes.
                byte[] buffer = new byte[4096];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    } else {
                        // A return of -1 means end of stream, so buffered bytes are flushed before
                        // the loop ends and the streams close.
                        outputStream.flush();
                        break;
                    }
                }
            }
            catch (IOException e) {
                throw new SendBugReportException("Cannot copy log files to GD secure store");
            }
        } finally {
            // Either stream is still null if opening failed, so each is closed only when it was
            // opened, and a close failure is only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch( IOException e ) {
                logger.logException( e );
            }
        }
    }

    public void requestBugReport() {
        DevicePolicyManager devMgr = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName controller = new ComponentName("com.brarovia.mobilefusion.client", ClientDeviceAdminReceiver.class.getName());
        devMgr.requestBugreport(controller);
    }

    public void sendBugReport(File logFile, String address) throws SendBugReportException {
        logger.log(ReportLogger.debugLevel, BugReporter.class, "Sending BugReport by Good GFE Service");
        try {
            // Must come first, because the service receives only a file name, which has to resolve
            // to this copy in the GD store.
            copyToSecureStore(logFile);
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put("subject", "UEM Client Bug Report");
            GDServiceClient.sendTo(address, "com.solmetro.gfeservice.send-email", "1.0.0.0", "sendEmail", headers, new String[]{logFile.getName()}, GDICCForegroundOptions.PreferPeerInForeground);
        } catch (GDServiceException ignore) {
            // A GD service failure is rethrown as SendBugReportException, the same type a failed
            // copy already raises.
            throw new SendBugReportException("Cannot send bug report by GD service");
        }
    }

    public Uri getLogUri(File file) {
        return FileProvider.getUriForFile( context, "com.brarovia.mobilefusion.client.fileprovider", file);
    }

    public File getLogDirectory() throws SendBugReportException {
        // External cache comes first, and the internal cache is the fallback when
        // getExternalCacheDir returns null.
        File dirto = context.getExternalCacheDir();
        if (dirto == null) {
            dirto = context.getCacheDir();
            if (dirto == null) {
                logger.log(ReportLogger.errorLevel, BugReporter.class, "Unable to access the cache directory for sending the bug report.");
                throw new SendBugReportException("Unable to access the cache directory for sending the bug report.");
            }
        }
        return ReportLogger.getInstance().createLogArchive(dirto);
    }

    public String getRecipientAddress() {
        Vector<GDServiceProvider> recipients = GDAndroid.getInstance().getServiceProvidersFor("com.solmetro.gfeservice.send-email", "1.0.0.0", GDServiceType.GD_SERVICE_TYPE_APPLICATION);
        // Only the first provider is used when several offer the service, and with none registered
        // the result is an empty string.
        if (!recipients.isEmpty()) {
            return recipients.get(0).getAddress();
        }
        return "";
    }
}
