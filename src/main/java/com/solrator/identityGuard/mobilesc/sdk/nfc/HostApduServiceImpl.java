package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Android framework defined service that receives command APDUs through host card emulation
 * and hands them to the NfcService.
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HostApduServiceImpl extends HostApduService {

    private static String logTag = HostApduServiceImpl.class.getSimpleName();

    public static void setInstance(HostApduServiceImpl instance) {
        LogHelper.logDebug(logTag, "setInstance ...");
    }

    @Override
    public void onDeactivated(int reason) {
        LogHelper.logError(logTag, "onDeactivate reason code: {}", reason);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        setInstance(this);

        // startService returns null when NfcService cannot be found; the command then goes
        // unanswered.
        if(startService(new Intent(this, NfcService.class)) == null) {
            LogHelper.logInfo(logTag, "Unable to start nfc service");
            return null;
        }

        // The instance is assigned in NfcService.onCreate; while it is null, the APDU is dropped
        // without a response.
        if(NfcService.getInstance() == null) {
            LogHelper.logInfo(logTag, "Null nfc service instance");
            return null;
        }

        // the response is sent asynchronously by the NfcService worker thread
        NfcService.getInstance().submitApdu(commandApdu, this);

        // Returning null leaves the reader waiting; the worker thread replies later through
        // sendResponseApdu.
        return null;
    }
}
