package apn;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.data.ApnSetting;

import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies APNs as DevicePolicyManager override APNs (device owner, or the profile owner of an
 * organization-owned device). Results are keyed by the DTO's apn slot, which carries the profile name.
 */
public class OverrideApnManager implements ApnManager {
    private final DevicePolicyManager manager;
    private final ComponentName admin;

    public OverrideApnManager(Context context, ComponentName admin) {
        this.manager = (DevicePolicyManager) context.getSystemService("device_policy");
        this.admin = admin;
    }

    @Override
    public void setOverrideApnsEnabled(boolean enabled) {
        manager.setOverrideApnsEnabled(admin, enabled);
    }

    @Override
    public Bundle addApns(List<ApnDTO> apns) {
        Bundle result = new Bundle();
        for (ApnDTO dto : apns) {
            ApnSetting apn = toApnSetting(dto);
            result.putInt(dto.getApn(), apn == null ? -1 : manager.addOverrideApn(admin, apn));
        }
        return result;
    }

    @Override
    public List<Integer> removeApns(List<Integer> apnIds) {
        List<Integer> removed = new ArrayList<>();
        for (Integer apnId : apnIds) {
            if (manager.removeOverrideApn(admin, apnId)) {
                removed.add(apnId);
            }
        }
        return removed;
    }

    @Override
    public Bundle buildApnRestoreBundle(List<ApnDTO> apns) {
        // The sort order carries the device id of the APN to update.
        Bundle result = new Bundle();
        for (ApnDTO dto : apns) {
            ApnSetting apn = toApnSetting(dto);
            result.putBoolean(dto.getApn(), apn != null && manager.updateOverrideApn(admin, dto.getSortOrder(), apn));
        }
        return result;
    }

    /**
     * Reads each DTO slot as ProfileConverter.toApnDto fills it, not by its field name. The auth type,
     * protocols and network type arrive as text in no form ApnSetting takes, so they are left unset.
     */
    private static ApnSetting toApnSetting(ApnDTO dto) {
        boolean[] bits = {dto.isActive(), dto.isMmsEnabled(), dto.isRoaming(), dto.isEditable(), dto.isCarrierOwned(),
                dto.isHidden(), dto.isDefault(), dto.isPreferred(), dto.isSecure(), dto.isRoamingAllowed(),
                dto.isProxyEnabled()};
        int[] types = {ApnSetting.TYPE_DEFAULT, ApnSetting.TYPE_MMS, ApnSetting.TYPE_SUPL, ApnSetting.TYPE_DUN,
                ApnSetting.TYPE_HIPRI, ApnSetting.TYPE_FOTA, ApnSetting.TYPE_IMS, ApnSetting.TYPE_CBS,
                ApnSetting.TYPE_IA, ApnSetting.TYPE_EMERGENCY, ApnSetting.TYPE_MCX};
        int typeBitmask = 0;
        for (int i = 0; i < bits.length; i++) {
            typeBitmask |= bits[i] ? types[i] : 0;
        }
        return new ApnSetting.Builder()
                .setApnName(dto.getName())
                .setEntryName(dto.getApn())
                .setApnTypeBitmask(typeBitmask)
                .setProxyAddress(dto.getMmsProxy())
                .setProxyPort(dto.getMmsPort())
                .setMmsc(dto.getProxyAddress() == null ? null : Uri.parse(dto.getProxyAddress()))
                .setMmsProxyAddress(dto.getMmsc())
                .setMmsProxyPort(dto.getProxyPort())
                .setUser(dto.getPassword())
                .setPassword(dto.getServer())
                .setOperatorNumeric(dto.getMcc() == null || dto.getCarrier() == null ? null : dto.getMcc() + dto.getCarrier())
                .setCarrierEnabled(dto.isCarrierEnabled())
                .build();
    }
}
