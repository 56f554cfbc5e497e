/*
 * Imports a smart credential through the profile manager's certificate installer, choosing the
 * source from an integer import-type extra: either a SmartCredentialParameter, or a launch intent
 * plus a SecureCharValue password. The result bundle holds a boolean telling whether a known
 * import type was handled. Installer exceptions are not caught here; they reach ResultJob.execute,
 * which reports them as an error result.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ServiceContainer;

import util.PlatformCompat;

import app.credentials.CertificateInstaller;

import app.device2.InvalidParameterException2;
import app.device2.InvalidPasswordException;

import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.SecureCharValue;

public final class ImportSmartCredentialJob extends ResultJob {

    private final Intent intent;

    public ImportSmartCredentialJob(final Intent intent, final CompletionHandler onCompletionHandler, final JobPriority priority) {
        super(intent, onCompletionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected Bundle computeResult() throws InvalidParameterException2, InvalidPasswordException {
        final Bundle result = new Bundle();

        final CertificateInstaller certificateInstaller = ServiceContainer.getInstance().getProfileManager();
        String groupName = intent.getStringExtra("smart.credential.group.name");
        // The extra defaults to 0, so a missing or unrecognised value maps to UNKNOWN and no
        // import is attempted.
        ImportType importType = ImportType.fromValue(intent.getIntExtra("smart.credential.import", 0));
        boolean success = true;
        switch (importType) {
            case PARAMETER:
                // From Android 13 (TIRAMISU) the type-checked getter is used; older releases cast
                // the PlatformCompat result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    certificateInstaller.importSmartCredential(groupName, intent.getParcelableExtra("smart.credential.parameter", SmartCredentialParameter.class));
                } else {
                    certificateInstaller.importSmartCredential(groupName, (SmartCredentialParameter) PlatformCompat.getParcelableExtra(intent, "smart.credential.parameter"));
                }
                break;
            case INTENT:
                final Intent importIntent;
                final SecureCharValue password;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    importIntent = intent.getParcelableExtra("smart.credential.intent", Intent.class);
                    password = intent.getParcelableExtra("smart.credential.intent.password", SecureCharValue.class);
                } else {
                    importIntent = (Intent) PlatformCompat.getParcelableExtra(intent, "smart.credential.intent");
                    password = (SecureCharValue) PlatformCompat.getParcelableExtra(intent, "smart.credential.intent.password");
                }
                // Either parcelable may be null if its extra is missing; both are handed on
                // unchanged.
                certificateInstaller.importFromLaunchIntent(groupName, importIntent, password);
                break;
            default:
                // Reached only for UNKNOWN: the job still completes with code 0, but the result
                // bundle says false.
                success = false;
                break;
        }
        result.putBoolean("smart.credential.result", success);
        return result;
    }

    @Override
    protected String getJobName() {
        return "ImportSmartCredentialJob";
    }

    /**
     * Maps the integer values of the import-type extra to the two supported sources, with UNKNOWN
     * as the fallback.
     */
    public enum ImportType {
        PARAMETER(1),
        INTENT(2),
        UNKNOWN(0);

        private final int mValue;

        ImportType(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Compares against each known value in turn, so 1 gives PARAMETER, 2 gives INTENT, and 0
         * or 7 give UNKNOWN; it never throws.
         */
        public static ImportType fromValue(final int value) {
            ImportType type = UNKNOWN;
            if (PARAMETER.getValue() == value) {
                type = PARAMETER;
            } else if (INTENT.getValue() == value) {
                type = INTENT;
            }
            return type;
        }
    }
}
