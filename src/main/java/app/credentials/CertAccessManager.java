/*
 * Decides which Android Key Store alias an app may use for a destination, and on Android 11 and
 * later grants or revokes each package's access to those aliases through the policy manager. The
 * class keeps two pieces of shared state: the in-memory list of certificate usage profiles and the
 * map from alias to certificate GUID. updateProfiles replaces the stored profiles and turns the
 * old and new sets into revokes and grants. reloadProfiles rebuilds both pieces of state from the
 * database, and registering each alias triggers its grants. findAliasFor ranks the profiles that
 * cover a package and returns the alias of the best one. Every public method is synchronized on
 * the instance, so lookups never see a half-updated list or map.
 */
package app.credentials;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.garrobex.ema.service.persistence.CaProfile;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.CertificateUsageProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.GenericProfiles;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.ReportLogger;

/**
 * Class manages access to Android Key Store (AKS) certificates.
 *
 * For every security profile type that received from EMA server we track
 * entries of Android Key Alias to Profile ID mapping in a {@link #aliasByGuid} map.
 * In addition we store a list of received {@link #profiles}.
 *
 * When an app asks for a certificate for a destination, we find the best matching
 * profile in the list that covers the particular app and return the alias it resolves to.
 */
public class CertAccessManager {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;

    /**
     * Supplies the policy manager used for grant and revoke calls, and the application manager
     * used to expand ANY into the installed app IDs.
     */
    private final PlatformManager platformManager;

    public CertAccessManager(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * Used when a null profile list arrives, so every package covered by the previous profiles
     * loses access to its alias.
     */
    private void revokeProfiles(List<CertificateUsageProfile> profiles) throws RemoteException {
        Map<String, Set<String>> appsByAlias = groupByAlias(profiles);
        for (String alias : appsByAlias.keySet()) {
            revokeAccess(alias, appsByAlias.get(alias));
        }
    }

    /**
     * MANUAL_INPUT takes the alias stored in the profile, and SELECT_EXISTING looks up the
     * profile's GUID in aliasByGuid. Any other type, or a GUID with no entry, gives null, and
     * callers skip such profiles.
     */
    private String resolveAlias(CertificateUsageProfile profile) {
        String alias = null;
        if ("MANUAL_INPUT".equals(profile.getCertType())) {
            alias = profile.getCertAlias();
            logger.log(ReportLogger.debugLevel, CertAccessManager.class, "Alias: " + alias + " is resolved from mapping table field");
        } else {
            if ("SELECT_EXISTING".equals(profile.getCertType())) {
                alias = findAliasByGuid(profile.getCertGuid());
                logger.log(ReportLogger.debugLevel, CertAccessManager.class, "Alias: " + alias + " is resolved by GUID from existing profile");
            }
        }
        return alias;
    }

    private boolean hostEquals(Destination request, Destination value) {
        return request.host.equals(value.host);
    }

    /**
     * Splits on ':' into host and optional path, and ignores any further parts;
     * "mail.example.com:inbox" gives host "mail.example.com" and path "inbox". A null or empty
     * string leaves both parts as "", and comparisons are case-sensitive.
     */
    private static class Destination {
        String host = "";
        String path = "";

        Destination(String uri) {
            if (!TextUtils.isEmpty(uri)) {
                String[] split = uri.split(":");
                host = split[0];
                if (split.length > 1) {
                    path = split[1];
                }
            }
        }
    }

    private boolean destinationMatches(Destination request, Destination value) {
        return hostEquals(request, value) && request.path.equals(value.path);
    }

    /**
     * Each package is handled on its own. A false result or a ServiceException is only logged and
     * the loop continues, while a RemoteException stops the loop and reaches the caller.
     */
    private void revokeAccess(String alias, Set<String> apps) throws RemoteException {
        for (String app : apps) {
            logger.log(ReportLogger.debugLevel, CertAccessManager.class, "Revoke cert access for alias [" + alias + "] for package [" + app + "]");
            try {
                if (!platformManager.getPolicyManager().revokeKeyPairAccess(alias, app)) {
                    logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Could not revoke access to cert alias " + alias);
                }
            } catch (app.device2.ServiceException e) {
                logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Could not revoke access to cert alias " + alias);
            }
        }
    }

    /**
     * Profiles whose alias cannot be resolved are dropped, and profiles sharing an alias are
     * merged into one package set. ANY is expanded to the app IDs installed at call time; for
     * example, "vpn" with [a] and [ANY] and installed {a,b,c} gives vpn → {a,b,c}.
     */
    private Map<String, Set<String>> groupByAlias(List<CertificateUsageProfile> profiles) {
        Map<String, Set<String>> byAlias = new HashMap<>();

        for (CertificateUsageProfile profile : profiles) {
            String alias = resolveAlias(profile);

            if (alias == null) { continue; }

            if (!byAlias.containsKey(alias)) {
                byAlias.put(alias, new HashSet<>());
            }

            List<String> apps = profile.getAppList();
            if (isAnyApp(apps)) {
                apps = platformManager.getApplicationManager().getAppIds();
            }

            byAlias.get(alias).addAll(apps);
        }
        return byAlias;
    }

    /**
     * ANY counts only as the sole entry; ["ANY","x"] is treated as two literal package names.
     */
    private boolean isAnyApp(List<String> apps) {
        return apps.size() == 1 && "ANY".equals(apps.get(0));
    }

    /**
     * Rebuilds the certificate alias mapping from the stored profiles
     */
    private void reloadAliases() {
        // Cleared first so that aliases of profiles no longer enrolled or installed drop out. Each
        // registerAlias call below also grants access on Android 11 and later.
        aliasByGuid.clear();
        List<CaProfile> caProfiles = db.getProfiles(DbEnum.CA_PROFILE);
        for (CaProfile profile : caProfiles) {
            if (profile.getEnrollmentState() == CaProfile.EnrollmentState.ENROLLED) {
                // For CA profiles the alias is the SCEP profile name and the GUID is the
                // certificate ID.
                registerAlias(profile.getScepProfileName(), profile.getCertificateId());
            }
        }

        List<CertProfile> certProfiles = db.getProfiles(DbEnum.CREDENTIAL_CERT);
        for (CertProfile profile : certProfiles) {
            if (profile.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED && profile.hasParams()) {
                // Credential certificates are registered only when they carry params; the
                // certificate name becomes the alias and the profile name the GUID.
                registerAlias(profile.getCertName(), profile.getProfileName());
            }
        }

        certProfiles = db.getProfiles(DbEnum.USER_CERT);
        for (CertProfile profile : certProfiles) {
            if (profile.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
                // User certificates get an empty GUID, so findAliasByGuid never returns them and
                // they can only be selected through a MANUAL_INPUT alias.
                registerAlias(profile.getProfileName(), "");
            }
        }
    }

    /**
     * Slots 0–4 hold profiles that name the package and slots 5–9 hold ANY-app profiles at the
     * same match level. A later profile at the same slot overwrites an earlier one, so the last in
     * list order wins.
     */
    private void placeProfile(CertificateUsageProfile[] profileArr, CertificateUsageProfile profile, int hashValue, boolean anyApp) {
        if (anyApp) {
            profileArr[5+hashValue] = profile;
        } else {
            profileArr[hashValue] = profile;
        }
    }

    /**
     * Number of match levels; findAliasFor sizes its ranking array at twice this, one block for
     * named packages and one for ANY.
     */
    private static final int HASH_DELTA = 5;

    private void grantAccess(String alias, Set<String> apps) throws RemoteException {
        for (String app : apps) {
            logger.log(ReportLogger.debugLevel, CertAccessManager.class, "Grant cert access for alias [" + alias + "] to package [" + app + "]");
            try {
                if (!platformManager.getPolicyManager().isApplicationAllowed(alias, app)) {
                    logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Could not grant access to cert alias " + alias);
                }
            } catch (app.device2.ServiceException e) {
                logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Could not grant access to cert alias " + alias);
            }
        }
    }

    /**
     * Linear scan over the map's values. If several aliases share a GUID, the one returned depends
     * on HashMap iteration order, and a null or empty GUID returns null at once.
     */
    private String findAliasByGuid(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }

        String alias = null;
        for (Map.Entry<String, String> entry : aliasByGuid.entrySet()) {
            if (guid.equals(entry.getValue())) {
                alias = entry.getKey();
                break;
            }
        }
        return alias;
    }

    /**
     * "*.example.com" gives the suffix ".example.com", so "mail.example.com" matches but the bare
     * "example.com" does not.
     */
    private boolean wildcardHostMatches(Destination request, Destination value) {
        return value.host.startsWith("*.") &&
                request.host.endsWith(value.host.substring(1));
    }

    private boolean wildcardDestinationMatches(Destination request, Destination value) {
        return wildcardHostMatches(request, value) &&
                request.path.equals(value.path);
    }

    /**
     * For each old alias, only the packages missing from the new set for that alias are revoked;
     * then every new alias is granted to its full set. Example: old vpn→{a,b} and new vpn→{b,c}
     * revokes a and grants b and c.
     */
    private void applyProfileChanges(List<CertificateUsageProfile> oldProfiles, List<CertificateUsageProfile> newProfiles) throws RemoteException {
        Map<String, Set<String>> oldAppsByAlias = groupByAlias(oldProfiles);
        Map<String, Set<String>> newAppsByAlias = groupByAlias(newProfiles);

        for (String alias : oldAppsByAlias.keySet()) {
            if (newAppsByAlias.containsKey(alias)) {
                oldAppsByAlias.get(alias).removeAll(newAppsByAlias.get(alias));
            }
            revokeAccess(alias, oldAppsByAlias.get(alias));
        }

        for (String alias : newAppsByAlias.keySet()) {
            grantAccess(alias, newAppsByAlias.get(alias));
        }
    }

    /**
     * Searched by findAliasFor; refilled by updateProfiles and reloadProfiles.
     */
    private final List<CertificateUsageProfile> profiles = new ArrayList<>();
    /**
     * Key is the alias and value the certificate GUID, which may be "" for user certificates.
     */
    private final Map<String, String> aliasByGuid = new HashMap<>();

    /**
     * A missing URI or host becomes "NONE". Only the host is wrapped, so the requested path is
     * always "". Profiles are ranked by level: 0 exact host and path, 1 same host with no profile
     * path, 2 wildcard host with path, 3 wildcard host with no path, 4 profile host "ANY".
     */
    public synchronized String findAliasFor(String packageName, Uri uri) {
        String host = uri == null ? "" : uri.getHost();
        if (TextUtils.isEmpty(host)) {
            host = "NONE";
        }
        Destination requested = new Destination(host);

        CertificateUsageProfile[] sorted = new CertificateUsageProfile[HASH_DELTA*2];

        for (CertificateUsageProfile profile : profiles) {
            Destination candidate = new Destination(profile.getDestinationUri());
            List<String> packages = profile.getAppList();
            boolean hasPackage = packages.contains(packageName);
            boolean anyApp = isAnyApp(packages);
            // we're only interested in profiles that target our application and ANY applications
            if (!hasPackage && !anyApp) { continue; }
            // we put properly matching profile under index 0 (pkg name case),
            // or 5 (ANY app case) without sorting
            if (destinationMatches(requested,candidate)) {
                if (hasPackage) {
                    // A profile naming this package with an exact destination match wins at once,
                    // even if its alias resolves to null.
                    return resolveAlias(profile);
                }
                placeProfile(sorted, profile, 0, anyApp);
            } else {
                if (hostEquals(requested, candidate) && TextUtils.isEmpty(candidate.path)) {
                    // here we match host and omitted path
                    placeProfile(sorted, profile, 1, anyApp);
                } else {
                    if (wildcardDestinationMatches(requested, candidate)) {
                        // here we match wildcard domain and path
                        placeProfile(sorted, profile, 2, anyApp);
                    } else {
                        if (wildcardHostMatches(requested, candidate) && TextUtils.isEmpty(candidate.path)) {
                            placeProfile(sorted, profile, 3, anyApp);
                        } else {
                            if ("ANY".equals(candidate.host)) {
                                placeProfile(sorted, profile, 4, anyApp);
                            }
                        }
                    }
                }
            }
        }

        String alias = null;


        // The lowest filled slot wins, so any package-specific match, e.g. a wildcard at slot 2,
        // beats an ANY-app exact match at slot 5. If that slot's alias does not resolve, null is
        // returned and later slots are not tried.
        for (int i = 0; i < HASH_DELTA*2; i++) {
            if (sorted[i] != null) {
                alias = resolveAlias(sorted[i]);
                break;
            }
        }

        return alias;
    }

    public synchronized boolean hasAlias(String certGuid) {
        return aliasByGuid.containsKey(certGuid);
    }

    /**
     * Touches only the in-memory map; no access is revoked.
     */
    public synchronized void clearAliases() {
        aliasByGuid.clear();
    }

    public synchronized void removeAlias(String certGuid) {
        aliasByGuid.remove(certGuid);
    }

    public synchronized void updateProfiles(GenericProfiles gprofs) throws RemoteException {
        // Read before clearProfiles so the previous set is still available for revoking.
        List<CertificateUsageProfile> oldProfiles = db.getProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE);
        List<CertificateUsageProfile> newProfiles = new ArrayList<>();

        db.clearProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE);
        profiles.clear();

        // A null list leaves both the database and memory empty and, on Android 11 and later,
        // revokes everything previously granted.
        if (gprofs == null) {
            logger.log(ReportLogger.infoLevel, CertAccessManager.class, "Empty certificate usage profiles list received.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                revokeProfiles(oldProfiles);
            }
            return;
        }

        // Only the first GenericProfile is read; each of its items becomes one usage profile, both
        // saved to the database and kept in memory.
        GenericProfile profile = gprofs.getProfiles().getProfile().get(0);

        for (ConfigItem configItem : profile.getProperties().getItem()) {
            Profile certProfile = new CertificateUsageProfile(configItem.getItemId());
            List<ConfigItem> profileItems = BDMIUtils.getItemListItems(configItem);
            certProfile.loadConfigItems(profileItems);
            profiles.add((CertificateUsageProfile) certProfile);

            db.saveProfile(certProfile);
            newProfiles.add((CertificateUsageProfile) certProfile);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            applyProfileChanges(oldProfiles, newProfiles);
        }
    }

    public synchronized void grantAlias(String alias) {
        // Below Android 11 this does nothing. It reads the profiles from the database rather than
        // memory and grants only the packages of profiles that resolve to this alias.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { return; }
        List<CertificateUsageProfile> profiles = db.getProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE);
        Map<String, Set<String>> appsByAlias = groupByAlias(profiles);
        if (!appsByAlias.containsKey(alias)) { return; }
        try {
            grantAccess(alias, appsByAlias.get(alias));
        } catch (RemoteException ex) {
            // A RemoteException is only logged, so callers such as registerAlias never see it.
            logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Unable to apply certificateGrant for alias [" + alias + "] and package [" + appsByAlias.get(alias) + "]");
        }
    }

    public synchronized void grantAllAliases() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { return; }
        List<CertificateUsageProfile> profiles = db.getProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE);
        Map<String, Set<String>> appsByAlias = groupByAlias(profiles);
        // A failure on one alias is logged and the remaining aliases are still granted.
        for (String alias : appsByAlias.keySet()) {
            try {
                grantAccess(alias, appsByAlias.get(alias));
            } catch (RemoteException ex) {
                logger.log(ReportLogger.warningLevel, CertAccessManager.class, "Unable to apply certificateGrant for alias [" + alias + "] and package [" + appsByAlias.get(alias) + "]");
            }
        }
    }

    public synchronized void reloadProfiles() {
        profiles.clear();
        List<CertificateUsageProfile> dbProfiles = db.getProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE);
        // A null result from the database simply leaves the list empty before the aliases are
        // rebuilt.
        if (dbProfiles != null) {
            profiles.addAll(dbProfiles);
        }
        reloadAliases();
    }

    public synchronized void registerAlias(String alias, String certGuid) {
        // Registering an existing alias replaces its GUID; the grant then uses the stored profiles
        // that resolve to this alias.
        aliasByGuid.put(alias, certGuid);
        grantAlias(alias);
    }
}
