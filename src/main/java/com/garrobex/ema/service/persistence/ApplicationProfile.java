/*
 * Presents one application's settings as typed accessors over the string-to-string parameters map
 * inherited from Profile, with the profile tagged DbEnum.APP. Each getter reads one key and each
 * setter writes one key, so the map is the only state, and a getter sees whatever the last setter
 * or the constructor-supplied map put there. Booleans are stored as the text from String.valueOf
 * and read back as false when absent. The pending action and install status are stored by enum
 * name and parsed back with fixed fallbacks. Categories are kept as one comma-joined string and
 * split on demand.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

public class ApplicationProfile extends Profile {

    /**
     * These keys are reached only through the accessors below, so renaming one makes the accessors
     * stop seeing values already stored under the old key.
     */
    private static final String DESCRIPTION_KEY = "description";
    private static final String DISPOSITION_KEY = "disposition";
    private static final String ICON_KEY = "icon";
    private static final String ID_KEY = "applicationId";
    private static final String INSTALL_REQUIRES_USER_INTERACTION_KEY = "install.requires.user.interaction";
    private static final String UNINSTALL_REQUIRES_USER_INTERACTION_KEY = "uninstall.requires.user.interaction";
    private static final String NAME_KEY = "name";
    private static final String PENDING_ACTION_KEY = "application.pending.action";
    private static final String PUBLISHING_DATE_KEY = "publishingDate";
    private static final String SIZE_KEY = "size";
    private static final String TYPE_KEY = "type";
    private static final String STATUS_KEY = "application.state";
    private static final String URI_KEY = "uri";
    private static final String VENDOR_ADDRESS_KEY = "vendorAddress";
    private static final String VENDOR_NAME_KEY = "vendorName";
    private static final String VERSION_NAME_KEY = "versionName";
    /**
     * Used only when splitting in getCategoriesList; setCategories stores its argument as given,
     * so callers must pass the already joined string.
     */
    private static final String SEPARATOR = ",";
    private static final String IS_PERSONAL_SIDE = "isPersonalSide";

    /**
     * Public keys let other code work on the map directly; several are distinct entries from
     * similarly named private keys, e.g. getSize reads SIZE_KEY, not APP_SIZE_KEY.
     */
    public static final String CATEGORIES_KEY = "categories";
    public static final String VERSION_KEY = "generic.version";
    public static final String APP_SIZE_KEY = "application.size";
    public static final String APP_NAME_KEY = "application.name";
    public static final String APP_DESCRIPTION_KEY = "application.description";
    public static final String BASE_URL_KEY = "application.base.url";
    public static final String IS_GOOD_APP_KEY = "isGoodApp";
    public static final String IS_NEW_KEY = "application.isNew";
    public static final String PERMISSIONS_HASHCODE_KEY = "permissions.hashCode";
    private static final String BES_HOSTED_APP_APK_PATH_KEY = "bes.hosted.app.apk.file.path";
    private static final String HAS_APP_RESTRICTIONS = "hasAppRestrictions";

    /**
     * Builds the base profile from the name, then overwrites id, signature and parameters. The map
     * is kept by reference, not copied, so setters here write into the caller's map, and a null
     * map makes every accessor throw NullPointerException.
     */
    public ApplicationProfile(int id, String name, String signature, Map<String, String> params) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = params;
    }

    public ApplicationProfile(String name) {
        super(name, DbEnum.APP);
    }

    public String getApplicationType() {
        return parameters.get(TYPE_KEY);
    }

    public String getBaseUrl() {
        return parameters.get(BASE_URL_KEY);
    }

    public String getCategories() {
        return parameters.get(CATEGORIES_KEY);
    }

    /**
     * Splits without trimming: "a, b" gives ["a", " b"], "a,,b" keeps an empty middle entry, and
     * "a,b," drops the trailing empty one. The split result is a fixed-size list backed by the
     * array, so add or remove throws UnsupportedOperationException; only the empty case returns a
     * modifiable ArrayList.
     */
    public List<String> getCategoriesList() {
        String commaSeparatedCategories = parameters.get(CATEGORIES_KEY);
        if (!TextUtils.isEmpty(commaSeparatedCategories)) {
            String[] categoriesArray = commaSeparatedCategories.split(SEPARATOR);
            return Arrays.asList(categoriesArray);
        } else
            return new ArrayList<String>();
    }

    public String getDescription() {
        return parameters.get(DESCRIPTION_KEY);
    }

    public String getDisposition() {
        return parameters.get(DISPOSITION_KEY);
    }

    /**
     * A missing key, or any text other than "true" (case ignored by Boolean.parseBoolean), reads
     * as false; the other boolean getters here follow the same rule.
     */
    public boolean getHasAppRestrictions() {
        String hasAppRestrictionValue = parameters.get(HAS_APP_RESTRICTIONS);
        return hasAppRestrictionValue != null && Boolean.parseBoolean(hasAppRestrictionValue);
    }

    public String getIcon() {
        return parameters.get(ICON_KEY);
    }

    public String getId() {
        return parameters.get(ID_KEY);
    }

    public boolean getInstallRequiresUserInteraction() {
        String installs = parameters.get(INSTALL_REQUIRES_USER_INTERACTION_KEY);
        return installs != null && Boolean.parseBoolean(installs);
    }

    public boolean getIsNew() {
        String isNewStatus = parameters.get(IS_NEW_KEY);
        return isNewStatus != null && Boolean.parseBoolean(isNewStatus);
    }

    /**
     * Reads the "name" entry, which neither constructor sets and which is separate from
     * APP_NAME_KEY.
     */
    public String getName() {
        return parameters.get(NAME_KEY);
    }

    /**
     * Never null: a missing or unrecognised stored value yields NO_PENDING_ACTION.
     */
    public ApplicationPendingAction getPendingAction() {
        return getPendingActionValue(parameters);
    }

    public String getPermissionsHashCode() {
        return parameters.get(PERMISSIONS_HASHCODE_KEY);
    }

    public String getPublishingDate() {
        return parameters.get(PUBLISHING_DATE_KEY);
    }

    public String getServerHostedApkFilePath() {
        return parameters.get(BES_HOSTED_APP_APK_PATH_KEY);
    }

    public String getSize() {
        return parameters.get(SIZE_KEY);
    }

    public ApplicationInstallStatus getStatus() {
        return getStatusValue(parameters);
    }

    public boolean getUninstallRequiresUserInteraction() {
        String uninstall =parameters.get(UNINSTALL_REQUIRES_USER_INTERACTION_KEY);
        return uninstall != null && Boolean.parseBoolean(uninstall);
    }

    public String getUri() {
        return parameters.get(URI_KEY);
    }

    public String getVendorAddress() {
        return parameters.get(VENDOR_ADDRESS_KEY);
    }

    public String getVendorName() {
        return parameters.get(VENDOR_NAME_KEY);
    }

    /**
     * Reads "generic.version", a different entry from the "versionName" read by getVersionName.
     */
    public String getVersion() {
        return parameters.get(VERSION_KEY);
    }

    public String getVersionName() {
        return parameters.get(VERSION_NAME_KEY);
    }

    /**
     * There is no null check here, but Boolean.parseBoolean(null) is false, so a missing key still
     * reads as false.
     */
    public boolean isGoodApp() {
        return Boolean.parseBoolean(parameters.get(IS_GOOD_APP_KEY));
    }

    public boolean isPersonalSide() {
        String personalSideStatus = parameters.get(IS_PERSONAL_SIDE);
        return personalSideStatus != null && Boolean.parseBoolean(personalSideStatus);
    }

    /**
     * Afterwards getPendingAction takes the missing-key path and returns NO_PENDING_ACTION without
     * logging.
     */
    public void removePendingAction() {
        this.parameters.remove(PENDING_ACTION_KEY);
    }

    public void setBaseUrl(String baseUrl) {
        parameters.put(BASE_URL_KEY, baseUrl);
    }

    public void setCategories(String categories) {
        parameters.put(CATEGORIES_KEY, categories);
    }

    public void setDescription(String description) {
        parameters.put(DESCRIPTION_KEY, description);
    }

    public void setDisposition(String disposition) {
        parameters.put(DISPOSITION_KEY, disposition);
    }

    public void setHasAppRestrictions(boolean hasAppRestriction) {
        parameters.put(HAS_APP_RESTRICTIONS, String.valueOf(hasAppRestriction));
    }

    public void setIcon(String icon) {
        parameters.put(ICON_KEY, icon);
    }

    public void setId(String id) {
        parameters.put(ID_KEY, id);
    }

    public void setInstallRequiresUserInteraction(boolean installRequiresUserInteraction) {
        parameters.put(INSTALL_REQUIRES_USER_INTERACTION_KEY, String.valueOf(installRequiresUserInteraction));
    }

    public void setIsGoodApp(boolean isGoodApp) {
        parameters.put(IS_GOOD_APP_KEY, String.valueOf(isGoodApp));
    }

    public void setIsNew(boolean isNew) {
        parameters.put(IS_NEW_KEY, String.valueOf(isNew));
    }

    public void setIsPersonalSide(boolean isPersonalSide) {
        parameters.put(IS_PERSONAL_SIDE, String.valueOf(isPersonalSide));
    }

    public void setName(String value) {
        parameters.put(NAME_KEY, value);
    }

    /**
     * A null action throws NullPointerException before anything is written; clear the action with
     * removePendingAction instead.
     */
    public void setPendingAction(ApplicationPendingAction action) {
        parameters.put(PENDING_ACTION_KEY, action.name());
    }

    public void setPermissionsHashCode(String value) {
        parameters.put(PERMISSIONS_HASHCODE_KEY, value);
    }

    public void setPublishingDate(String value) {
        parameters.put(PUBLISHING_DATE_KEY, value);
    }

    public void setServerHostedApkFilePath(String value) {
        parameters.put(BES_HOSTED_APP_APK_PATH_KEY, value);
    }

    public void setSize(String value) {
        parameters.put(SIZE_KEY, value);
    }

    /**
     * Stored by name so getStatusValue can map it back; a null status throws NullPointerException
     * and leaves the map unchanged.
     */
    public void setStatus(ApplicationInstallStatus status) {
        parameters.put(STATUS_KEY, status.name());
    }

    public void setUninstallRequiresUserInteraction(boolean uninstallRequiresUserInteraction) {
        parameters.put(UNINSTALL_REQUIRES_USER_INTERACTION_KEY, String.valueOf(uninstallRequiresUserInteraction));
    }

    public void setUri(String value) {
        parameters.put(URI_KEY, value);
    }

    public void setVendorAddress(String value) {
        parameters.put(VENDOR_ADDRESS_KEY, value);
    }

    public void setVendorName(String value) {
        parameters.put(VENDOR_NAME_KEY, value);
    }

    public void setVersion(String version) {
        parameters.put(VERSION_KEY, version);
    }

    public void setVersionName(String version) {
        parameters.put(VERSION_NAME_KEY, version);
    }

    /**
     * Enum.valueOf throws NullPointerException for a missing key and IllegalArgumentException for
     * text matching no constant exactly. The match is case-sensitive, so "no_pending_action" does
     * not match NO_PENDING_ACTION.
     */
    private static ApplicationPendingAction getPendingActionValue(Map<String, String> params) {
        try {
            return ApplicationPendingAction.valueOf(params.get(PENDING_ACTION_KEY));
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException e) {
            // Only unrecognised text is logged; a missing key falls through silently as the normal
            // no-action case.
            ReportLogger.getInstance().log(ReportLogger.errorLevel, ApplicationProfile.class, "Unsupported value for application pending action encountered :" + params.get(PENDING_ACTION_KEY));
        }

        return ApplicationPendingAction.NO_PENDING_ACTION;
    }

    /**
     * Uses the same scheme as getPendingActionValue, with NOT_INSTALLED as the default both for a
     * missing key and for unrecognised text, which alone gets logged.
     */
    private static ApplicationInstallStatus getStatusValue(Map<String, String> params) {
        try {
            return ApplicationInstallStatus.valueOf(params.get(STATUS_KEY));
        } catch (NullPointerException e) {
        } catch (IllegalArgumentException e) {
            ReportLogger.getInstance().log(ReportLogger.errorLevel, ApplicationProfile.class, "Unsupported value for application install status encountered :" + params.get(STATUS_KEY));
        }
        return ApplicationInstallStatus.NOT_INSTALLED;
    }
}
