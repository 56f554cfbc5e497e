/*
 * Names the kinds of configuration whose signatures are kept in the MISC_DATA profile, and stores,
 * reads, compares and removes those signatures. Each operation fetches the profile afresh from the
 * container's Db and builds its key with getName. The operations that change data save the profile
 * back. An optional id keeps one signature for each instance of a kind, next to the signature for
 * the kind as a whole.
 */
package com.garrobex.ema.service.core.config;

import app.ServiceContainer;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public enum ConfigSignatureType {
    GLOBAL,
    IDENTITY,
    MISABEX,
    MA,
    APN,
    APPSTORE,
    CERTIFICATES,
    CA_PROFILES,
    CERTIFICATESTATUS_PROFILES,
    CERTIFICATE_USAGE_PROFILES,
    COMMUNICATION,
    CONSENTBANNER,
    ACTIVE_SYNC,
    SUPPLEMENT,
    COMMUNICATION_WIFI,
    COMMUNICATION_VPN,
    CERTIFICATE,
    CA_PROFILE,
    NOTIFICATION_REGISTRATION,
    ORGANIZATION_INFO,
    SERVER_INFO,
    CREDENTIALCERT_PROFILE,
    CREDENTIALCERT_PROFILES,
    KIOSK_MODE,
    EMAIL,
    APPRESTRICTIONS_RULE,
    COMPLIANCE_RULES,
    PROXY_PROFILES,
    PROXY_PROFILE,
    APPSETTINGS,
    GEOLOCATION,
    GOOD,
    BB2FA,
    WALLPAPER,
    SR_RESTRICTIONS,
    FACTORY_RESET_PROTECTION,
    DUAL_DAR,
    SILENT_MODE,
    CA_CERTIFICATES;

    /**
     * Builds the stored key, for example MISABEX with id "7" gives MISABEX_SIGNATURE_7. A null
     * or empty id gives MISABEX_SIGNATURE.
     */
    private String getName(String id) {

        StringBuilder sb = new StringBuilder(this.toString());
        sb.append("_SIGNATURE");
        // A null or empty id gives the bare key, so store(sig) and store(sig, "") write the same
        // entry.
        if (id != null && id.length() > 0) {
            sb.append("_");
            sb.append(id);
        }
        return sb.toString();
    }

    public String getSignature(String id) {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        return profile.getSignatureFromParameters(getName(id));
    }

    /**
     * With no id, this compares against the signature for the kind as a whole.
     */
    public boolean isMatch(String signature) {
        return isMatch(signature, null);
    }

    public boolean isMatch(String signature, String id) {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        // TextUtils.equals returns true when both values are null, so a null signature matches a
        // null stored value.
        return TextUtils.equals(signature, profile.getSignatureFromParameters(getName(id)));
    }

    public void remove() {
        remove(null);
    }

    public void remove(String id) {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        profile.removeSignatureInParameters(getName(id));
        db.saveProfile(profile);
    }

    public void removeAll() {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);

        // Nothing is saved when the profile has no params or the key set is null.
        if (profile.hasParams()) {
            Set<String> parameters = profile.getKeySet();
            if (parameters != null) {
                // The bare key, such as MISABEX_SIGNATURE, matches the kind-wide entry and every
                // id entry such as MISABEX_SIGNATURE_7.
                String prefix = getName(null);
                // Keys are collected first and removed together, so the key set is not changed
                // while it is being iterated.
                List<String> keysToRemove = new ArrayList<String>();

                for (String name : parameters) {
                    if (name.startsWith(prefix)) {
                        keysToRemove.add(name);
                    }
                }

                profile.removeSignaturesInParameters(keysToRemove);
                db.saveProfile(profile);
            }
        }
    }

    public void store(String signature) {
        store(signature, null);
    }

    public void store(String signature, String id) {
        Db db = ServiceContainer.getInstance().getDb();
        MiscDataProfile profile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        String name = getName(id);

        // A null signature deletes the key instead of storing null, so store(null) behaves like
        // remove().
        if (signature != null)
            profile.setSignatureInParameters(name, signature);
        else
            profile.removeSignatureInParameters(name);

        db.saveProfile(profile);
    }
}
