/*
 * Copies persisted APN and ActiveSync profile fields into new ApnDTO and PimSettings objects, one
 * static method per profile type, each mapping a null profile to null.
 */
package features;

import com.garrobex.ema.service.persistence.ActiveSyncProfile;
import com.garrobex.ema.service.persistence.ApnProfile;
import com.garrobex.ema.service.platform.common.apn.ApnDTO;
import com.garrobex.ema.service.platform.common.pim.PimSettings;

/**
 * Provides auxiliary methods to convert profiles.
 */
public class ProfileConverter {

    /**
     * Convert ApnProfile to ApnDTO.
     *
     * @param apnProfile APN profile.
     * @return APN DTO.
     */
    public static ApnDTO toApnDto(ApnProfile apnProfile) {
        // A null profile yields null, so callers must handle a null result.
        if (apnProfile == null) {
            return null;
        }

        // Arguments are passed by position: APN and profile names, the eleven APN bitmask bits,
        // proxy, MMSC and MMS proxy, authentication, MCC and MNC, protocols, the carrier-enabled
        // flag and getMnvoType last; swapping two getters of the same type would still compile but
        // exchange their values.
        return new ApnDTO(apnProfile.getApnName(), apnProfile.getProfileName(),
                apnProfile.getApnBitmaskDefaultDataTrafficBit(), apnProfile.getApnBitmaskMmsTrafficBit(),
                apnProfile.getApnBitmaskSuplAssistedGpsBit(), apnProfile.getApnBitmaskDunTrafficBit(),
                apnProfile.getApnBitmaskHighPriorityTrafficBit(), apnProfile.getApnBitmaskAccessFotaPortalBit(),
                apnProfile.getApnBitmaskImsBit(), apnProfile.getApnBitmaskCbsBit(),
                apnProfile.getApnBitmaskIaInitialBit(), apnProfile.getApnBitmaskEmergencyPdnBit(),
                apnProfile.getApnBitmaskMcxBit(),
                apnProfile.getProxyAddress(), apnProfile.getProxyPort(),
                apnProfile.getMmsc(), apnProfile.getMmsProxyAddress(), apnProfile.getMmsProxyPort(),
                apnProfile.getAuthType(), apnProfile.getAuthUserName(), apnProfile.getAuthPassword(),
                apnProfile.getMcc(), apnProfile.getMnc(), apnProfile.getProtocol(), apnProfile.getRoamingProtocol(),
                apnProfile.isCarrierEnabled(),
                apnProfile.getMnvoType());
    }

    /**
     * Convert ActiveSync profile to PimSettings.
     *
     * @param activeSyncProfile ActiveSync profile
     * @return Pim Settings
     */
    public static PimSettings toActiveSyncDto(ActiveSyncProfile activeSyncProfile) {
        // Same null rule as toApnDto.
        if (activeSyncProfile == null) {
            return null;
        }

        // Also passed by position: account and server settings, SSL flags, credentials and
        // certificate, sync period, the user-edit flag, then the S/MIME settings; adjacent boolean
        // getters are easy to transpose without a compile error.
        return new PimSettings(activeSyncProfile.getAccountType(), activeSyncProfile.getEmailAddress(),
                activeSyncProfile.getHost(), activeSyncProfile.getUsername(), activeSyncProfile.getDomain(),
                activeSyncProfile.getSSLEnabled(), activeSyncProfile.getAcceptAllCerts(),
                activeSyncProfile.getPassword(), activeSyncProfile.getCert(),
                activeSyncProfile.getSyncPeriod(), activeSyncProfile.isUserAllowedToEditSettings(),
                activeSyncProfile.getEnableSMIME(), activeSyncProfile.getCertSMIMESigningName(),
                activeSyncProfile.getCertSMIMEEncryptingName(), activeSyncProfile.getSMIMEEncryptingRequired(),
                activeSyncProfile.getSMIMESigningRequired());
    }
}
