/*
 * Applies the server's AppRestrictions compliance rule and keeps its state in one compliance-rule
 * profile. applyComplianceRules takes the first rule with that name and skips it when its
 * signature equals the stored one. Otherwise it collects and normalizes package names and hands
 * them to the ApplicationManager or the bound service, depending on the device mode. The
 * restricted list, the personal-side flag and a personal-space support flag are all keys in the
 * profile's JSON rule data, so each writer parses that JSON first and merges in its own key. The
 * public getters read the same JSON back.
 */
package compliance;

import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import app.device2.GeneralException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mdm.v1.dto.BooleanValue;
import com.brarovia.mdm.v1.dto.ComplianceRules;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.StringListValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import appmanager.ApplicationException;

import logging.ReportLogger;

public class AppRestrictionRule
{
    private static final String APP_RESTRICTION_RULE_NAME = "AppRestrictions";
    /**
     * Key of the single profile that holds this rule's signature and its JSON rule data.
     */
    private final static String APP_RESTRICTION_PROFILE_NAME = "apprestrictionComplianceRule";

    /**
     * Keys inside the profile's JSON rule data: the comma-joined package list, and the
     * personal-side boolean.
     */
    private static final String RESTRICTED_APP_LIST_DATA = "restricted_app_list";
    private static final String RESTRICTED_APPS_ON_PERSONAL_SIDE = "restricted_app_personal_side";

    /**
     * Id of the rule-data item whose BooleanValue turns personal-side enforcement on or off.
     */
    private static final String ITEM_ID_ENFORCE_PERSONAL_SIDE_RESTRICTION = "blacklistedappsinstalled.enforcepersonalside";

    private static final String PERSONAL_SPACE_SUPPORT_FLAG_KNOX_FC = "support_restrictedApp_personalSpace_KnoxFC";

    private final Db db;
    private final ReportLogger logger = ReportLogger.getInstance();
    private final PlatformManager platformManager;

    /**
     * Same text as APP_RESTRICTION_RULE_NAME; here it names the config item that carries the
     * package list.
     */
    private static final String BLACKLISTED_APPS_APP_LIST_ITEM_ID = "AppRestrictions";

    public AppRestrictionRule(Db db, PlatformManager platformManager)
    {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * Returns (0, message) on success or on a duplicate, and (1, message) when applying fails. The
     * message is null on success with a non-empty list. disabledQueue reaches
     * updateAppRestrictions as its unrestricted-app list.
     */
    Pair<Integer, String> applyComplianceRules(ComplianceRules complianceRules,
                                               List<String> disabledQueue,
                                               DeviceAdminServiceBinder service)
    {
        boolean ruleFound = false;
        // Stays true when no matching rule was processed, so an empty list is still applied with
        // personal-side enforcement on.
        boolean enforcePersonalSide = true;
        String message = null;
        List<String> restrictedApps = new ArrayList<String>();

        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);

        if (complianceRules != null)
        {
            List<com.brarovia.mdm.v1.dto.ComplianceRule> blacklistedAppRuleList = complianceRules.getComplianceRule();
            if (!blacklistedAppRuleList.isEmpty())
            {
                for (com.brarovia.mdm.v1.dto.ComplianceRule rule : blacklistedAppRuleList) // only the first matching rule is considered
                {
                    if (rule.getName() != null && rule.getName().compareToIgnoreCase(APP_RESTRICTION_RULE_NAME) == 0)
                    {
                        ruleFound = true;

                        String signature = rule.getSignature();

                        // An unchanged signature means this command was already applied, so the
                        // method returns before touching any app state.
                        if (!TextUtils.equals(profile.getSignature(), signature))
                        {
                            collectRestrictedApps(rule.getData(), restrictedApps);
                            profile.setSignature(signature);
                            profile.setProfileName(APP_RESTRICTION_PROFILE_NAME);
                            // readEnforcePersonalSide yields false when the item is absent, which
                            // replaces the true start value.
                            enforcePersonalSide = readEnforcePersonalSide(rule);

                            try
                            {
                                // Writes the flag into a freshly loaded copy of the profile before
                                // this instance is saved.
                                savePersonalSideRestriction(enforcePersonalSide);
                                db.saveProfile(profile);
                            }
                            catch (JSONException e)
                            {
                                logger.logWithException(ReportLogger.errorLevel, AppRestrictionRule.class, "Unable to save restricted apps profile. Error parsing JSON", e);
                            }

                            db.saveProfile(profile);
                        }
                        else
                        {
                            return Pair.create(0, "Duplicate app restrictions command");
                        }
                        break;
                    }
                }
            }
        }

        // An empty list covers both a rule with no packages and no rule at all. Only the second
        // case clears the stored signature, so a later rule with any signature is applied again.
        if (restrictedApps.isEmpty())
        {
            if (!ruleFound)
            {
                profile.setSignature("");
                db.saveProfile(profile);
            }
            message = "Set application blacklist to empty";
        }

        // Stays 1 unless every step in the try block completes.
        int result = 1;
        try
        {
            ApplicationManager appManager = platformManager.getApplicationManager();
            // Personal-side restriction is applied here only while the direct-boot profile reports
            // the platform as not activated.
            if (!((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).isPlatformActivated())
            {
                appManager.restrictPersonalApplications(restrictedApps, enforcePersonalSide);
            }
            // Must run before saveRestrictedApps, because it reads the previously stored list as
            // the old list.
            updateAppRestrictions(restrictedApps, enforcePersonalSide, service, disabledQueue);
            saveRestrictedApps(restrictedApps, enforcePersonalSide, service);
            result = 0;
        } catch (ApplicationException |
                 GeneralException |
                 JSONException |
                 RemoteException |
                 IllegalStateException e)
        {
            // getErrorMessage logs the exception and falls back to "error" when it carries no
            // text.
            message = getErrorMessage(e);
        }

        // With personal-side enforcement off, each listed package is reinstalled through the
        // ApplicationManager, whether or not the steps above succeeded.
        if (!enforcePersonalSide)
        {
            // Enable the disabled applications back to their original status
            ApplicationManager appManager = platformManager.getApplicationManager();
            for (String app : restrictedApps)
            {
                logger.log(ReportLogger.infoLevel, AppRestrictionRule.class, "Enabling " + app + " on the personal side.");
                appManager.installApp(app);
            }
        }


        // Both branches return the same pair; a failure only adds a warning log.
        switch (result)
        {
            case 1:
                logger.log(ReportLogger.warningLevel, AppRestrictionRule.class, "Cannot process server ComplianceRules");
                return Pair.create(result, message);
            default:
                return Pair.create(result, message);
        }
    }

    /**
     * Scans every item, so when the id repeats, the last matching BooleanValue wins. A null item
     * or id is logged and skipped. Missing rule data ends the scan and returns false.
     */
    private boolean readEnforcePersonalSide(com.brarovia.mdm.v1.dto.ComplianceRule complianceRule)
    {
        boolean result = false;
        try
        {
            for (ConfigItem item : complianceRule.getData().getItem())
            {
                try
                {
                    if (item.getItemId().compareToIgnoreCase(ITEM_ID_ENFORCE_PERSONAL_SIDE_RESTRICTION) == 0)
                    {
                        BooleanValue value = (BooleanValue) item.getItemValue();
                        result = value.isValue();
                    }
                }
                catch (NullPointerException e)
                {
                    logger.logException(e);
                }
            }
        } catch (NullPointerException e)
        {
            // do nothing
        }

        return result;
    }

    /**
     * unrestrictedApp is forwarded only in Knox dual or workspace modes; in other modes it is
     * replaced with null. Application and remote failures are logged here and passed up as an
     * IllegalStateException, so the caller reports the failure.
     */
    private void updateAppRestrictions(List<String> restrictedApps, boolean enforcePersonalSide,
                                       DeviceAdminServiceBinder serviceConnection, List<String> unrestrictedApp)
    {
        List<String> oldAppRestrictionList = new ArrayList<>();
        // The list as stored before this call; for example, "a,b" becomes the fixed-size list [a,
        // b].
        String existingList = getRestrictedAppList();

        if (!TextUtils.isEmpty(existingList))
        {
            logger.log(ReportLogger.debugLevel, AppRestrictionRule.class, "Found the existing restricted application list, " + existingList);
            oldAppRestrictionList = Arrays.asList(existingList.split(","));
        }

        if (!ManagementModes.isKnoxDualOrWorkSpace(db.getDeviceMode()))
        {
            unrestrictedApp = null;
        }

        try
        {
            String deviceMode = db.getDeviceMode();
            ApplicationManager applicationManager = platformManager.getApplicationManager();

            // The two mode chains are independent, so one mode can get a hiding or container step
            // here and also a personal-side step below.
            if (ManagementModes.isAfwFullControlOrPrivacy(deviceMode))
            {
                applicationManager.hideApps(restrictedApps, oldAppRestrictionList, true);
            }
            else if (ManagementModes.isKnoxManaged(deviceMode))
            {
                applicationManager.restrictContainerApplications(restrictedApps, oldAppRestrictionList, unrestrictedApp);
            }

            if ("KNOX_DUAL_SPACE".equalsIgnoreCase(deviceMode))
            {
                applicationManager.restrictPersonalApplications(restrictedApps, enforcePersonalSide);
            }
            else if ("AFW_FULL_CONTROL".equalsIgnoreCase(deviceMode))
            {
                // For AFW_FULL_CONTROL, personal-side changes go through the bound service only up
                // to Android 10 (Q); newer versions skip them.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                {
                    if (enforcePersonalSide)
                    {
                        // With enforcement on, the service gets both the new and the previous
                        // list. With it off, only the previously restricted apps are unhidden, and
                        // nothing is sent when there were none.
                        serviceConnection.getService().updateLists(restrictedApps, oldAppRestrictionList, true);
                    }
                    else if(!oldAppRestrictionList.isEmpty())
                    {
                        serviceConnection.getService().unhidePersonalApplications(oldAppRestrictionList, true);
                    }
                }
            }

        }
        catch (ApplicationException e)
        {
            logger.logException(e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        catch (RemoteException e)
        {
            logger.logWithException(ReportLogger.infoLevel, AppRestrictionRule.class, "Unable to disable blacklisted applications on personal side", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Logs the exception and returns its message, or "error" when the message is null or empty.
     */
    private String getErrorMessage(Exception e)
    {
        logger.logException(e);
        String message = e.getMessage();
        if (TextUtils.isEmpty(message))
        {
            message = "error";
        }
        return message;
    }

    /**
     * Reads only the first item with the AppRestrictions id. A wrong value type or a missing list
     * is logged and leaves appList as filled so far. A null item or id is logged and the scan
     * moves on to the next item.
     */
    private void collectRestrictedApps(ItemList itemList, List<String> appList)
    {
        if (itemList != null)
        {
            for (ConfigItem blacklistedItem : itemList.getItem())
            {
                try
                {
                    if (blacklistedItem.getItemId().compareToIgnoreCase(BLACKLISTED_APPS_APP_LIST_ITEM_ID) == 0)
                    {
                        try
                        {
                            StringListValue listValue = (StringListValue) blacklistedItem.getItemValue();

                            for (String packageName : listValue.getValue().getItem())
                            {
                                if (!TextUtils.isEmpty(packageName))
                                {
                                    // Strips regex markers: "^com\.example\.app$" becomes
                                    // "com.example.app". Null or empty names are skipped.
                                    String normalized = packageName.replaceAll("\\^", "").replaceAll("\\\\.", ".").replaceAll("\\$", "");
                                    appList.add(normalized);
                                }
                            }
                        }
                        catch (NullPointerException | ClassCastException e)
                        {
                            logger.logException(e);
                        }

                        break;
                    }
                }
                catch (NullPointerException e)
                {
                    logger.logException(e);
                }
            }
        }
    }

    /**
     * Merges a fixed true flag into the parsed rule data, so keys already stored there are kept
     * rather than replaced.
     */
    private void markPersonalSpaceSupported() throws JSONException
    {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);
        String dataString = profile.getRuleData();
        JSONObject jsonRuleData = dataString != null ? new JSONObject(dataString): new JSONObject() ;
        jsonRuleData.put(PERSONAL_SPACE_SUPPORT_FLAG_KNOX_FC, true);

        profile.setRuleData(jsonRuleData.toString());
        db.saveProfile(profile);
    }

    private void savePersonalSideRestriction(boolean enforcePersonalSide) throws JSONException
    {
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);
        String dataString = profile.getRuleData();
        // A profile without rule data starts from an empty JSON object.
        JSONObject jsonRuleData = dataString != null ? new JSONObject(dataString): new JSONObject() ;
        jsonRuleData.put(RESTRICTED_APPS_ON_PERSONAL_SIDE, enforcePersonalSide);

        profile.setRuleData(jsonRuleData.toString());
        db.saveProfile(profile);
    }

    /**
     * Stores the list, the personal-side flag and the support flag, each as its own
     * load-merge-save of the profile. Afterwards, for AFW_FULL_CONTROL up to Android 10, it asks
     * the service for app details.
     */
    private void saveRestrictedApps(List<String> apps, boolean enforcePersonalSide, DeviceAdminServiceBinder serviceConnection) throws RemoteException, JSONException
    {
        StringBuilder blacklistedAppsToStore = new StringBuilder();

        // Joins with commas and no spaces: [a, b] becomes "a,b", and an empty list stores "".
        for (String blackApp : apps)
        {
            if (blacklistedAppsToStore.length() > 0)
                blacklistedAppsToStore.append(",");
            blacklistedAppsToStore.append(blackApp);
        }

        String restrictedApps = blacklistedAppsToStore.toString();
        saveRestrictedAppList(restrictedApps);

        savePersonalSideRestriction(enforcePersonalSide);
        markPersonalSpaceSupported();

        if ("AFW_FULL_CONTROL".equalsIgnoreCase(db.getDeviceMode()))
        {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                if (enforcePersonalSide)
                {
                    serviceConnection.getService().getAppDetails(restrictedApps);
                }
                else
                {
                    // An empty string is sent when personal-side enforcement is off.
                    serviceConnection.getService().getAppDetails("");
                }
            }
        }

        logger.log(ReportLogger.debugLevel, AppRestrictionRule.class, "Saved the restricted app list to mDb. " + restrictedApps);
    }

    /**
     * Retrieves the list of restricted apps from the database.
     * @return String with comma separated package names
     */
    public String getRestrictedAppList()
    {
        // Returns "" when there is no profile or no rule data. It also returns "" when the key is
        // missing or the JSON fails to parse, since getString then throws and existingList is
        // never assigned.
        String blackListApps = "";
        String existingList = "";
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);
        if (profile != null)
        {
            try
            {
                String dataString = profile.getRuleData();

                if (dataString != null)
                {
                    JSONObject jsonRuleData = new JSONObject(dataString);
                    blackListApps = jsonRuleData.getString(RESTRICTED_APP_LIST_DATA);
                }

                existingList = blackListApps;
            }
            catch (JSONException e)
            {
                logger.logWithException(ReportLogger.errorLevel, AppRestrictionRule.class, "Could not parse restricted apps list from JSON", e);
            }
        }
        return existingList;
    }

    public List<String> getRestrictedApps()
    {
        // StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; the result from
        // Arrays.asList is fixed-size.
        String restrictedApps = getRestrictedAppList();
        if (!restrictedApps.isEmpty())
        {
            return Arrays.asList(StringUtils.split(restrictedApps, ","));
        }
        return  new ArrayList<>();
    }

    /**
     * Stores the given comma separated package names into the database.
     * @param apps String to be stored
     * @throws JSONException
     */
    public void saveRestrictedAppList(String apps) throws JSONException
    {
        // Requires the profile to exist, since getRuleData is called on it directly.
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.getProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);
        String dataString = profile.getRuleData();
        JSONObject jsonRuleData = dataString != null ? new JSONObject(dataString): new JSONObject() ;

        jsonRuleData.put(RESTRICTED_APP_LIST_DATA, apps != null ? apps : "");
        profile.setRuleData(jsonRuleData.toString());
        db.saveProfile(profile);
    }

    public boolean isRestrictedOnPersonalSide()
    {
        // Any failure, including a missing profile, rule data or key, yields false. The value is
        // read as a string and then parsed, so a stored JSON true reads as "true".
        ComplianceRuleProfile profile = (ComplianceRuleProfile) db.findProfile(APP_RESTRICTION_PROFILE_NAME, DbEnum.COMPLIANCE_RULE_DATA);
        try
        {
            JSONObject jsonRuleData = new JSONObject(profile.getRuleData());
            String restrictOnPersonalSide = jsonRuleData.getString(RESTRICTED_APPS_ON_PERSONAL_SIDE);
            boolean isRestrictOnPersonalSide = Boolean.parseBoolean(restrictOnPersonalSide);
            return isRestrictOnPersonalSide;
        }
        catch (Exception e) {
            return false;
        }
    }
}
