/*
 * Forwards APN add, update, removal and override-toggle requests to the admin service's remote
 * interface and turns its Bundle replies into plain results. Every call fetches the interface
 * through the binder's getService(), then passes the reply to checkResult. A missing
 * "PersonalResultCode", a nonzero code, an absent expected payload key or a RemoteException all
 * surface as ApnException. Payloads are read from the "outgoing.result" key.
 */
package apn;

import android.os.Bundle;
import android.os.RemoteException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.config.ApnService;

/**
 * Manages APNs on the personal side through the admin service.
 */
public class ApnServiceProxy implements ApnService {
    private final DeviceAdminServiceBinder adminService;

    ApnServiceProxy(DeviceAdminServiceBinder adminService) {
        this.adminService = adminService;
    }

    /**
     * A null key means only the status code matters, as in the override toggle; a reply with code
     * 3, for example, throws with "result code 3" before any key is checked.
     */
    private void checkResult(Bundle result, String key) {
        if (result == null || !result.containsKey("PersonalResultCode")) {
            throw new ApnException("Failed to execute APN management request: empty response");
        } else {
            int resultCode = result.getInt("PersonalResultCode");
            if (result.getInt("PersonalResultCode") != 0) {
                throw new ApnException("Failed to execute APN management request: result code " + resultCode);
            } else if (key != null && !result.containsKey(key)) {
                throw new ApnException("Failed to execute APN management request: unable to deliver result");
            }
        }
    }

    @Override
    public void setOverrideApnsEnabled(boolean enabled) {
        try {
            this.checkResult(this.adminService.getService().setOverrideApn(enabled), null);
        } catch (RemoteException e) {
            throw new ApnException("Failed to " + (enabled ? "enable" : "disable") + " override APNs", e);
        }
    }

    @Override
    public Bundle addApns(List<ApnDTO> apns) {
        try {
            Bundle result = this.adminService.getService().addApns(apns);
            this.checkResult(result, "outgoing.result");
            return result.getBundle("outgoing.result");
        } catch (RemoteException e) {
            throw new ApnException("Failed to add APN profiles on personal side", e);
        }
    }

    @Override
    public List<Integer> removeApns(List<Integer> apnIds) {
        try {
            // An empty id list skips the remote round trip entirely.
            if (apnIds.isEmpty()) {
                return Collections.emptyList();
            } else {
                // The remote call takes a primitive int array, so the boxed list is unboxed here.
                int[] ids = apnIds.stream().mapToInt(ApnServiceProxy::unboxInt).toArray();
                Bundle result = this.adminService.getService().getStatusCodes(ids);
                this.checkResult(result, "outgoing.result");
                // ApnSyncManager deletes the stored profile for each id in this list and counts
                // any submitted id missing from it as not removed.
                return Arrays.stream(result.getIntArray("outgoing.result")).boxed().collect(Collectors.toList());
            }
        } catch (RemoteException e) {
            throw new ApnException("Failed to remove APN profiles on personal side", e);
        }
    }

    @Override
    public Bundle buildApnRestoreBundle(List<ApnDTO> apns) {
        try {
            // The nested bundle maps profile names to booleans, which is how updateApnProfiles
            // reads it.
            Bundle result = this.adminService.getService().updateApns(apns);
            this.checkResult(result, "outgoing.result");
            return result.getBundle("outgoing.result");
        } catch (RemoteException e) {
            throw new ApnException("Failed to update APN profiles on personal side", e);
        }
    }

    /**
     * A null element in the id list throws NullPointerException here during unboxing.
     */
    private static int unboxInt(Integer integer) {
        return integer;
    }
}
