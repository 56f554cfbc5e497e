package com.garrobex.ema.service.core.applications;

import androidx.annotation.NonNull;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.AcpFilter;
import com.brarovia.mdm.v1.dto.ApplicationControlPolicy;
import com.brarovia.mdm.v1.dto.ApplicationInfo;
import com.brarovia.mdm.v1.dto.ApplicationSettings;
import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mdm.v1.dto.CatalogInfo;
import com.brarovia.mdm.v1.dto.ConfigGroup;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ApplicationControlPolicy.Disposition;

import java.util.List;

/**
 * Internal class used for easy access to properties of the application
 * catalog entry.
 */
class ApplicationCatalogEntry {
    private final CatalogInfo catalogInfo;
    private final Applications applications;
    private final MDMInterfaceFactory factory;

    /**
     * Create new instance of the catalog entry.
     *
     * @param applications Applications list that this particular entry belongs
     *                     to.
     * @param catalogInfo  Entry in the catalog for the application.
     * @param factory      Factory used to communicate with the server.
     */
    ApplicationCatalogEntry(@NonNull Applications applications,
                            @NonNull CatalogInfo catalogInfo, @NonNull MDMInterfaceFactory factory) {
        this.applications = applications;
        this.catalogInfo = catalogInfo;
        this.factory = factory;
    }

    /**
     * Check whether the application is set for auto install.
     *
     * @return True if the application settings require it to be setup for
     * auto install.
     */
    private boolean hasAutoInstallSetting() {
        // Settings are optional. Without them the entry never counts as auto install, and
        // getDisposition falls back to optional.
        if (applications.getApplicationsSettings() != null) {
            List<ApplicationSettings> settings = applications
                    .getApplicationsSettings().getApplicationSettings();

            // A settings block applies to this entry only when its identity's application id
            // equals this entry's application version id.
            for (ApplicationSettings s : settings) {
                if (!s.getIdentity().getApplicationId()
                        .equals(catalogInfo.getApplicationVersionId())) {
                    continue;
                }

                // Only the first config group of each matching block is examined, so a "settings"
                // group in a later position is never seen. The group list must not be empty, since
                // next() throws NoSuchElementException otherwise.
                ConfigGroup group = s.getGroups().getGroup().iterator()
                        .next();

                if (!group.getGroupId().equals("settings")) {
                    continue;
                }

                List<ConfigItem> items = group.getItems().getItem();

                // The first item with id management.installation and value "auto" returns true.
                // Any other value keeps the search going over the remaining settings blocks.
                for (ConfigItem i : items) {
                    if (i.getItemId().equals(
                            "management.installation")
                            && BDMIUtils.getItemValueString(i).equals("auto")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check whether the settings contains information about particular version
     * of the application.
     *
     * @param applications      Setting to check for.
     * @param applicationPageId Version of the application to check in the
     *                          settings.
     * @return True if the application has entry in the settings that
     * corresponds to given application version.
     */
    static boolean containsAppVersion(Applications applications,
                                      String applicationPageId) {
        // A null applications or catalog gives false rather than an exception. applicationPageId
        // must not be null, because it is the receiver of equals.
        if (applications != null && applications.getCatalog() != null) {
            for (CatalogInfo info : applications.getCatalog()
                    .getCatalogEntry()) {
                if (applicationPageId.equals(info.getApplicationVersionId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get string value with given property name for the catalog entry.
     *
     * @param name Name of the property to get.
     * @return Value of the specified property name.
     */
    private String getProperty(@NonNull String name) {
        // Stays null when there are no properties or the named item is absent, so every property
        // getter below may return null.
        String ret = null;

        if (this.catalogInfo != null
                && this.catalogInfo.getProperties() != null) {
            ConfigItem item = BDMIUtils.findItemListItem(name,
                    this.catalogInfo.getProperties());

            if (item != null) {
                ret = BDMIUtils.getItemValueString(item);
            }
        }

        return ret;
    }

    /**
     * Get name of the application represented by the entry.
     *
     * @return Name of the application.
     */
    String getName() {
        return getProperty("application.name");
    }

    /**
     * Reads the isGoodApp property as a boolean. Missing properties, a missing item, or any value
     * other than "true" (case ignored by Boolean.parseBoolean) give false.
     */
    boolean isGoodApp() {
        boolean ret = false;

        if (this.catalogInfo != null
                && this.catalogInfo.getProperties() != null) {
            ConfigItem item = BDMIUtils.findItemListItem("isGoodApp",
                    this.catalogInfo.getProperties());

            if (item != null) {
                ret = Boolean.parseBoolean(BDMIUtils.getItemValueString(item));
            }
        }

        return ret;
    }

    /**
     * Get disposition for the application represented by the entry.
     *
     * @return Application disposition.
     */
    String getDisposition() {
        // An explicit control policy always wins over the auto install setting. The first policy
        // whose filter names this entry's version id, either as application id or as version id,
        // decides; later matches are ignored.
        if (applications.getApplicationControlPolicies() != null) {
            for (ApplicationControlPolicy policy : applications.getApplicationControlPolicies().getApplicationControlPolicy()) {
                AcpFilter filter = policy.getFilter();

                if (catalogInfo.getApplicationVersionId()
                        .equals(filter.getApplicationId())
                        || catalogInfo.getApplicationVersionId().equals(filter.getApplicationVersionId())) {
                    return policy.getDisposition().value();
                }
            }
        }

        // Reached only when no policy matches. Mandatory versus optional then depends solely on
        // the management.installation setting.
        return hasAutoInstallSetting() ? Disposition.MANDATORY.value()
                : Disposition.OPTIONAL.value();
    }

    /**
     * Get application description.
     *
     * @return Description of the application.
     */
    String getDescription() {
        return getProperty("application.description");
    }

    /**
     * Get list of categories for the application.
     *
     * @return categories the application belongs to.
     */
    String getCategories() {
        return getProperty("categories");
    }

    /**
     * Get application size.
     *
     * @return String with size of the application binaries.
     */
    String getSize() {
        return getProperty("application.size");
    }

    /**
     * Get application version.
     *
     * @return String with application version.
     */
    String getVersion() {
        return getProperty("generic.version");
    }

    /**
     * Get uri for the application entry.
     *
     * @return Application uri for the catalog entry.
     */
    String getUri() {
        return this.catalogInfo.getUri();
    }

    /**
     * Get internal hash value for application permissions.
     *
     * @return Hash code for application permissions.
     */
    String getPermissionsHash() {
        return getProperty("permissions.hashCode");
    }

    /**
     * Get application version id.
     *
     * @return Application version id for the catalog entry.
     */
    String getApplicationVersionId() {
        return this.catalogInfo.getApplicationVersionId();
    }

    /**
     * Get publishing date for the application entry.
     *
     * @return Date property of the catalog entry converted to string.
     */
    String getPublishingDate() {
        return this.catalogInfo.getPublishingDate();
    }

    /**
     * Get info for the application represented by the entry.
     *
     * @return Application info object that contains data for the application
     * in the entry.
     * @throws NetworkException Error getting the application from the server.
     * @throws MdmException    Error getting the application from apps list by
     *                          its id from interface object.
     */

    ApplicationInfo getApplicationInfo() throws NetworkException,
            MdmException {
        // Each call goes to the server through the factory's interface; nothing is cached in this
        // entry.
        return this.factory.getInterface().getApplicationInfo(
                this.catalogInfo.getApplicationVersionId());

    }

    /**
     * Determine whether the application is new.
     *
     * @return True for new apps, false otherwise.
     */
    boolean isNew() {
        boolean ret = false;

        // A missing item, or any value other than "true" with case ignored, gives false.
        ConfigItem item = BDMIUtils.findItemListItem("application.isNew",
                this.catalogInfo.getProperties());
        if (item != null) {
            ret = Boolean.parseBoolean(BDMIUtils.getItemValueString(item));
        }

        return ret;
    }

    /**
     * Get base URL of the application.
     *
     * @return Application base URL.
     */
    String getBaseUrl() {
        return getProperty("application.base.url");
    }
}
