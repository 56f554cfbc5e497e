/*
 * Generates a random token, hands it in encrypted form to the password policy's verifySignature
 * and, when that returns true, returns the token encrypted. The outcome of verifySignature is
 * stored under "SUCCESS". On success, a second encryption of the same token goes under
 * "PASSWORD_RESET_TOKEN". If encryption fails, the error is logged, the policy's reset token is
 * cleared and "SUCCESS" is set to false. The plain token is wiped in every case before the method
 * returns or throws.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.jobs.Job;
import app.jobs.JobPriority;
import logging.ReportLogger;
import password.PasswordPolicy2;
import policy.PolicyException;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.SecureByteValue;

import java.security.GeneralSecurityException;

public class CreateAndSetPersonalResetPasswordTokenJob extends ResultReceiverJob {

    public CreateAndSetPersonalResetPasswordTokenJob(final Intent intent,
                                                     final Job.CompletionHandler completionHandler,
                                                     final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle buildResult() throws PolicyException {
        PasswordPolicy2 passwordPolicy = ServiceContainer.getInstance().getPlatformManager().getPolicyManager();
        final CryptoHelper cryptoHelper = new CryptoHelper();
        final Bundle bundle = new Bundle();
        final SecureByteValue token = cryptoHelper.generateSecureRandomKey();
        try {
            final boolean success = passwordPolicy.verifySignature(cryptoHelper.encrypt(token.getData()));
            bundle.putBoolean("SUCCESS", success);
            if (success) {
                // encrypt is called again rather than reusing the bytes given to verifySignature,
                // so the returned bytes come from a separate call.
                bundle.putByteArray("PASSWORD_RESET_TOKEN", cryptoHelper.encrypt(token.getData()));
                bundle.putBoolean("SUCCESS", true);
            }
        } catch (final GeneralSecurityException e) {
            logger.log(ReportLogger.errorLevel,
                    CreateAndSetPersonalResetPasswordTokenJob.class,
                    "Unable to encrypt password reset token."
            );
            // A PolicyException thrown while clearing escapes this catch and propagates, but the
            // finally block still wipes the token.
            passwordPolicy.clearResetPasswordToken();
            bundle.putBoolean("SUCCESS", false);
        } finally {
            // wipe the plain token from memory
            token.wipe();
        }
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "CreateAndSetPersonalResetPasswordTokenJob";
    }

}
