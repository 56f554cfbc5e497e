/*
 * Logs and forwards NFC start and state-change calls to a caller-supplied NfcPolicy. Each boolean
 * comes back from the policy unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.nfc.NfcPolicy;

public class NfcPolicyWrapper extends KnoxPolicyWrapper {

    private final NfcPolicy nfcPolicy;

    public NfcPolicyWrapper(NfcPolicy nfcPolicy) {
        this.nfcPolicy = nfcPolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling SecurityPolicy.";
    }

    /**
     * One method covers both values of startNFC; the argument is logged and passed through.
     */
    public boolean startNFC(boolean startNFC) {
        logCall("startNFC. " + startNFC);
        return nfcPolicy.startNFC(startNFC);
    }

    public boolean isNFCStateChangeAllowed() {
        logCall("isNFCStateChangeAllowed()");
        return nfcPolicy.isNFCStateChangeAllowed();
    }

    public boolean isNFCStarted() {
        logCall("isNFCStarted()");
        return nfcPolicy.isNFCStarted();
    }

    public boolean allowNFCStateChange(boolean allow) {
        logCall("allowNFCStateChange. " + allow);
        return nfcPolicy.allowNFCStateChange(allow);
    }
}
