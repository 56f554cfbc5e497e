/*
 * Turns a raw SRA JSON reply into an SraResponse model, then acts on that model by changing
 * app-wide state held in singletons: CA participation, stored geo info, dynamics profile overrides
 * and the geo-block state. parseResponse must run first, because handleResponse reads only what it
 * stored: the operating mode, the raw effective policy and a map of SIS actions keyed by action
 * type. handleResponse picks a path from the operating mode, from which of the three recognised
 * actions (re-authenticate, block, assign profile) are present, and from whether the app is
 * blocked right now. It hands re-authentication to handleReach, blocking to enforceGeoBlock and
 * profile assignment to assignProfile. Outcomes go to the caller's ResultCallback, or are passed
 * with it to a task scheduled three seconds later.
 */
package com.solmetro.gd.sra;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.solmetro.gd.adapter.PassThroughAdapter;
import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics.PayloadLogger;
import com.solmetro.gd.analytics2.AnalyticsManager;
import com.solmetro.gd.ca.CaParticipationManager;
import com.solmetro.gd.tracking.ProviderHolder;
import com.solmetro.gd.tracking.ServiceRegistry;
import com.solmetro.gd.dynamics.ProfileOverrideManager;
import com.solmetro.gd.geoblock.GeoBlockManager;
import com.solmetro.gd.network.ResultCallback;
import com.solmetro.gd.network.SraErrorCode;
import com.solmetro.gd.policy.DynamicsPolicyStore;
import com.solmetro.gd.reauth2.ReAuthManager;
import com.solmetro.gd.runnables.ActivityTracker;
import com.solmetro.gd.sracore.SraProcessor;
import com.solmetro.gd.sracore.SraResponse;
import com.solmetro.gd.support.GdUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application Processor for handling SRA response.
 */
public final class SraResponseHandler extends SraProcessor {
    /**
     * Class type for the purpose of logging.
     */
    final Class logTag = SraResponseHandler.class;

    private PassThroughAdapter helper = new PassThroughAdapter();

    /**
     * Method to parse the SIS actions from the response.
     * @param sisActions SisActions model object of SRA response.
     * @param sisActionsData JSONObject of the SIS actions.
     * @return Returns the SisActions object along with the parsed actions from the response.
     */
    private SraResponse.SisActions parseSisActions(
            SraResponse.SisActions sisActions, JSONObject sisActionsData) {
        // An empty sisActions object yields null. A non-empty one returns the same SisActions
        // instance that was passed in, and its action map is set only when the actions array has
        // at least one entry. If every entry is rejected, the map is still set, but empty.
        if (sisActionsData.length() > 0) {
            String ecoId = sisActionsData.isNull("ecoId") ? null : sisActionsData.optString("ecoId");
            String policyGuid = sisActionsData.isNull("policyGuid") ? null : sisActionsData.optString("policyGuid");
            String policyName = sisActionsData.isNull("policyName") ? null : sisActionsData.optString("policyName");
            JSONArray actions = sisActionsData.isNull("actions") ? null : sisActionsData.optJSONArray("actions");
            // Handle the action(s) received in SIS Actions
            if (actions != null && actions.length() > 0) {
                // Entries are keyed by action type, so a repeated type overwrites the earlier one.
                // For example, two "app:blockApplication" entries leave one map entry, with the
                // second entry's attributes. handleResponse counts distinct types through this
                // map's size.
                HashMap<String, SraResponse.SisActions.SisAction> actionMap =
                        new HashMap<String, SraResponse.SisActions.SisAction>();
                // The loop walks the array by index. JSON null entries, non-object entries and
                // empty objects all come back null or empty here and are skipped without a log
                // line.
                final int actionsCount = actions.length();
                for (int count = 0; count < actionsCount; count++) {
                    // Gets the action to perform a particular operation
                    JSONObject action = actions.isNull(count) ? null : actions.optJSONObject(count);
                    // Process only if action is available.
                    if (action != null && action.length() > 0) {
                        // A fresh SisAction is built for each non-empty entry. It reaches the map
                        // only if its type passes the check below.
                        SraResponse.SisActions.SisAction sisAction = new SraResponse.SisActions.SisAction();
                        // For parsing the type of action to be performed
                        String actionType = action.isNull("actionType") ? null : action.optString("actionType");
                        // Parse only if the action type is valid.
                        if (true != GdUtils.isEmpty(actionType) && actionType.contains("app:")) {
                            // A type is kept only when it is non-empty and contains "app:"
                            // anywhere in the string. For example, "app:blockApplication" is kept
                            // and "device:wipe" is logged and dropped. Kept types that
                            // handleResponse does not recognise still count toward the map size.
                            sisAction.setActionType(actionType);
                            // For parsing attributes required for performing an action
                            JSONObject actionAttrs = action.isNull("actionAttributes") ? null : action.optJSONObject("actionAttributes");
                            // Attributes are optional. When "actionAttributes" is missing, null or
                            // not an object, they are left unset, and the action handlers later
                            // receive whatever getActionAttributes returns.
                            if (actionAttrs != null) {
                                sisAction.setActionAttributes(actionAttrs);
                            }
                            actionMap.put(actionType, sisAction);
                        } else {
                            // A rejected entry is logged with its raw type, which may print as
                            // "null" when the key was missing.
                            AnalyticsLogger.logInfo("[SRA] Ignored unknown action type: " + actionType, this.logTag);
                        }
                    }
                }
                // setActions runs only inside the non-empty-array branch. A sisActions object with
                // no actions array therefore comes back with its actions left as the model's
                // default.
                sisActions.setActions(actionMap);
            }
            return sisActions;
        } else {
            return null;
        }
    }

    /**
     * Method to parse the Risk Assessment from the response.
     * @param riskAssessment RiskAssessment model object of SRA response.
     * @param riskAssessmentData JSONObject of the Risk Assessment.
     * @return Returns the riskAssessment object if the Risk Assessment data is not empty.
     */
    private static RiskAssessment parseRiskAssessment(
            RiskAssessment riskAssessment, JSONObject riskAssessmentData) {
        // Empty data yields null, so the response ends up with a null risk assessment. For
        // non-empty data, the same RiskAssessment instance passed in is returned.
        if (riskAssessmentData.length() > 0) {
            long datetime = riskAssessmentData.isNull("datetime") ? 0L : riskAssessmentData.optLong("datetime");
            JSONObject policySummary = riskAssessmentData.isNull("policySummary") ? null : riskAssessmentData.optJSONObject("policySummary");
            JSONObject policy = riskAssessmentData.isNull("policy") ? null : riskAssessmentData.optJSONObject("policy");
            JSONObject emmActionPolicy = riskAssessmentData.isNull("emmActionPolicy") ? null : riskAssessmentData.optJSONObject("emmActionPolicy");
            JSONObject datapoint = riskAssessmentData.isNull("datapoint") ? null : riskAssessmentData.optJSONObject("datapoint");
            JSONObject mappings = riskAssessmentData.isNull("mappings") ? null : riskAssessmentData.optJSONObject("mappings");
            JSONArray previousRiskEngineScores = riskAssessmentData.isNull("previousRiskEngineScores") ? null : riskAssessmentData.optJSONArray("previousRiskEngineScores");
            JSONArray raisedPillarEvents = riskAssessmentData.isNull("raisedPillarEvents") ? null : riskAssessmentData.optJSONArray("raisedPillarEvents");
            JSONObject device = riskAssessmentData.isNull("device") ? null : riskAssessmentData.optJSONObject("device");
            return riskAssessment;
        } else {
            return null;
        }
    }

    /**
     * Assigns the dynamics profile override.
     *
     * @param assignProfileAttrsData assignProfileAttrsData  SIS Actions data.
     */
    private void assignProfile(JSONObject assignProfileAttrsData) {
        // The attribute object comes from a SIS action and may be null. In that case every value
        // below takes its fallback.
        boolean isError = false;
        final ProfileOverrideManager profileManger = ProfileOverrideManager.getInstance();

        // isError guards each read below, so none of them touches a null attribute object.
        if (assignProfileAttrsData == null || !(assignProfileAttrsData.length() >= 0)) {
            isError = true;
        }

        // Falls back to an empty string. The value is used only to look up a policy type when
        // "mType" is absent or empty.
        String entityDefId = (false == isError && !assignProfileAttrsData.isNull("entityDefId")) ?
                assignProfileAttrsData.optString("entityDefId") : "";

        // An explicit, non-empty "mType" wins. Otherwise the policy type comes from
        // ProfileOverrideManager for entityDefId. For example, {"entityDefId":"abc"} with no mType
        // resolves through getPolicyType("abc"), and null attributes resolve through
        // getPolicyType("").
        String mType = (false == isError && !assignProfileAttrsData.isNull("mType") &&
                !GdUtils.isEmpty(assignProfileAttrsData.optString("mType"))) ?
                assignProfileAttrsData.optString("mType") : profileManger.getPolicyType(entityDefId);

        // A missing or JSON-null "settings" becomes an empty JSONObject. A "settings" value that
        // is not an object makes optJSONObject return null, and that null is passed on.
        JSONObject settings = (false == isError && !assignProfileAttrsData.isNull("settings")) ?
                assignProfileAttrsData.optJSONObject("settings") : new JSONObject();

        // Missing instance IDs are sent as an empty string, not null.
        String entityInstanceId = (false == isError && !assignProfileAttrsData.isNull("entityInstanceId")) ?
                assignProfileAttrsData.optString("entityInstanceId") : "";

        // Generate an 8 character random tracking ID
        final int trackingIdLength = 8;
        // Builds the tracking ID one character at a time. Each of the 8 positions is drawn
        // uniformly from the SraErrorCode.TrackingId.CHARSET array, using
        // SecureRandom.nextInt(length) as the index.
        final StringBuilder randomNum = new StringBuilder();
        final Random rand = new SecureRandom();
        for (int idx = 0; idx < trackingIdLength; idx++) {
            // The character set is read again on each pass. Only its length and indexed characters
            // are used.
            final char[] domainCharSet = SraErrorCode.TrackingId.CHARSET;
            randomNum.append(domainCharSet[rand.nextInt(domainCharSet.length)]);
        }
        // The ID is random, not unique. Two calls may produce the same value, and nothing here
        // checks for that.
        String trackingId = randomNum.toString();
        // Logs the resolved policy type and tracking ID together, so a later override result can
        // be matched to this call in the logs.
        AnalyticsLogger.logVerbose(logTag, String.format("[Assign Profile] Calling the profile override API for policy type: %s and tracking ID: %s", mType, trackingId));
        // The override result arrives asynchronously through AssignProfileCallback. This method
        // returns nothing, and the callers in handleResponse report their own outcome without
        // waiting for it.
        ProfileOverrideManager.getInstance().overrideProfile(mType, trackingId, entityInstanceId, settings, new AssignProfileCallback());
    }

    /**
     * Method to call the ReAuthenticateToConfirm during REACH or PASSWORD enabled.
     * @param actionAttrs Have information about title, message, timeout, gracePeriod,
     *                    enforce, requiredPassword.
     * @param resultCallback Call back interface.
     */
    void handleReach(JSONObject actionAttrs, ResultCallback resultCallback)
    {
        // Any exception thrown while reading attributes or starting re-authentication is caught
        // and reported as a failure. On the normal path, resultCallback is not touched here; the
        // outcome goes to the ReachResultCallback built from this handler.
        try {
            // Set only when actionAttrs is null. Each value below then uses its documented
            // default, for example a timeout of 600 seconds.
            boolean isError = false;

            // Verify the given action attributes data is valid or not.
            if (actionAttrs == null || !(actionAttrs.length() >= 0)) {
                isError = true;
            }

            // A missing title or message is passed to ReAuthManager as null.
            String title = (false == isError && !actionAttrs.isNull("title")) ?
                    actionAttrs.optString("title") : null;
            String message = (false == isError && !actionAttrs.isNull("message")) ?
                    actionAttrs.optString("message") : null;

            // Default value is 10 minutes in seconds.
            int timeout = (false == isError) ?
                    actionAttrs.optInt("timeout", 600) : 600;
            // Default value is 5 minutes in seconds.
            int gracePeriod = (false == isError) ?
                    actionAttrs.optInt("gracePeriod", 300) : 300;
            // Default value is true.
            boolean enforce = (false == isError) ?
                    actionAttrs.optBoolean("enforce", true) : true;
            // For verifying re-authentication with password. Default value is false.
            boolean asPassword = (false == isError) ?
                    actionAttrs.optBoolean("requiredPassword", false) : false;
            new PassThroughAdapter();
            // The callback holds this handler, so it can call back into it once re-authentication
            // completes.
            ReachResultCallback serviceCallback = new ReachResultCallback(this);
            // Arguments are passed in the order title, message, timeout, gracePeriod, enforce,
            // asPassword. Timeout and gracePeriod are in seconds, according to the default
            // comments above.
            ReAuthManager.getInstance().reAuthenticate(title, message, timeout, gracePeriod, enforce, asPassword, serviceCallback);
        } catch (Exception e) {
            AnalyticsLogger.logSerial(this.logTag, "[SRA] Exception generated while handling REACH: " + e.getLocalizedMessage());
            if (resultCallback != null) {
                // Failure is signalled by the false flag; the code argument stays 200. Callers
                // must read the boolean, not the code, to tell success from failure.
                resultCallback.onResult(false, 200, "Exception in handling SRA's REACH action.");
            }
        }
    }

    @Override
    public final SraResponse parseResponse(String sraRawResponse) {
        // Stays null for empty input or JSON that fails to parse. Callers get either null or a
        // populated SraResponse, never a half-filled one.
        SraResponse sraResponse = null;
        if (!GdUtils.isEmpty(sraRawResponse)) {
            try {
                // The constructor throws JSONException for malformed text, and the catch below
                // turns that into a null result.
                JSONObject sraResponseJson = new JSONObject(sraRawResponse);
                sraResponse = new SraResponse();

                // For parsing operating mode
                // If operating mode is not found, ACTIVE operating mode is assumed by default.
                String operatingMode = (!sraResponseJson.isNull("operatingMode") && sraResponseJson.optString("operatingMode").trim().length() != 0)
                        ? sraResponseJson.optString("operatingMode") : "ACTIVE";
                // A whitespace-only mode counts as missing and becomes "ACTIVE". A padded value
                // such as " PASSIVE " is stored untrimmed, so it equals neither "ACTIVE" nor
                // "PASSIVE" in the later comparisons.
                sraResponse.setOperatingMode(operatingMode);

                String tenant = sraResponseJson.isNull("tenant") ? null : sraResponseJson.optString("tenant");

                // For parsing risk assessment
                JSONObject riskAssessmentData = sraResponseJson.isNull("riskAssessment") ? null : sraResponseJson.optJSONObject("riskAssessment");
                // riskAssessment takes precedence. When it is present and non-empty, the
                // "assessment" key is never read and the assessment field stays unset.
                if (riskAssessmentData != null && riskAssessmentData.length() > 0) {
                    sraResponse.setRiskAssessment
                            (parseRiskAssessment(new RiskAssessment(),
                                    riskAssessmentData));
                    Class clsRef = logTag;
                    // Logs the full risk assessment payload through the payload logger, not the
                    // general analytics log.
                    PayloadLogger.logPayload("[SRA] Received Risk Assessment: " + riskAssessmentData, clsRef);

                } else {
                    // Fallback used when riskAssessment is absent or empty. A missing or empty
                    // "assessment" stores null, and the payload log prints an empty string.
                    JSONObject assessmentData = sraResponseJson.isNull("assessment") ? null : sraResponseJson.optJSONObject("assessment");
                    SraResponse.Assessment assessment;
                    if (assessmentData != null && assessmentData.length() > 0) {
                        assessment = SraProcessor.parseAssessment(new SraResponse.Assessment(),
                                assessmentData);
                    } else {
                        AnalyticsLogger.logVerbose(this.logTag, "[SRA] No risk assessment found.");
                        assessment = null;
                    }
                    sraResponse.setAssessment(assessment);
                    PayloadLogger.logPayload("[SRA] Received Assessment: " + (assessmentData == null ? "" : assessmentData), this.logTag);
                }
                // For parsing effective policy
                JSONObject effectivePolicyData = sraResponseJson.isNull("effectivePolicy") ?
                        null : sraResponseJson.optJSONObject("effectivePolicy");
                // The effective policy is stored as raw JSON. handleResponse walks it later to
                // decide CA participation.
                sraResponse.setEffectivePolicy(effectivePolicyData);
                PayloadLogger.logPayload("[SRA] Received Effective Policy: " + (effectivePolicyData == null ? "" : effectivePolicyData), this.logTag);

                // Check if operating mode is active
                if (sraResponse.getOperatingMode().equals("ACTIVE")) {
                    // For parsing SIS Actions
                    JSONObject sisActionsData = sraResponseJson.isNull("sisActions") ? null : sraResponseJson.optJSONObject("sisActions");
                    // SIS actions are parsed only in ACTIVE mode. In any other mode the response
                    // has no SIS actions, so handleResponse treats it as carrying none.
                    sraResponse.setSisActions
                            (sisActionsData != null && sisActionsData.length() > 0 ?
                                    parseSisActions(new SraResponse.SisActions(), sisActionsData) :
                                    null);
                    // Logs the raw sisActions object, or an empty string when it was absent.
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] Received SIS Actions: " + (sisActionsData != null ? sisActionsData : ""));
                } else {
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Operating Mode is passive, no need to parse SIS Actions.");
                }
            } catch (JSONException e) {
                AnalyticsLogger.logSerial
                        (this.logTag, "[SRA] Exception while handling response: " + e.getLocalizedMessage());
                // Discards the partly filled response, so a mid-parse JSON error never leaks a
                // half-built model.
                sraResponse = null;
            }
        } else {
            // Covers empty input. The method then returns the initial null.
            AnalyticsLogger.logInfo("[SRA] Response is null or empty.", this.logTag);
        }
        return sraResponse;
    }

    @Override
    public final void handleResponse(boolean isAsyncPolicyEmail, SraResponse sraResponse, ResultCallback publicCallback) {
        // The non-null path applies the policy, geo info and SIS actions. The null path at the
        // bottom only reverts profile overrides and unblocks.
        if (sraResponse != null) {
            JSONObject effectivePolicy = sraResponse.getEffectivePolicy();
            AnalyticsLogger.logVerbose(this.logTag, "[SRA] Handle effective policy.");
            // A missing or empty effective policy skips this whole block, leaving CA participation
            // unchanged.
            if (effectivePolicy != null && effectivePolicy.length() > 0) {
                // For handling CA participation status
                boolean appAnomalyEnabled = false;
                // Participation needs two facts from separate branches of the policy: the tenant
                // risk engine enables app anomaly detection, and the identity policy lists it as a
                // risk factor.
                boolean isAppAnomalyFactorFound = false;
                JSONObject tenantPolicyData = effectivePolicy.isNull("tenantPolicyData") ?
                        null : effectivePolicy.optJSONObject("tenantPolicyData");
                if (tenantPolicyData != null && tenantPolicyData.length() > 0) {
                    JSONObject riskEngineData = tenantPolicyData.isNull("riskEngine") ? null :
                            tenantPolicyData.optJSONObject("riskEngine");
                    if (riskEngineData != null && riskEngineData.length() > 0) {
                        JSONObject appAnomalyDetectionData = riskEngineData.isNull("appAnomalyDetection") ?
                                null : riskEngineData.optJSONObject("appAnomalyDetection");
                        if (appAnomalyDetectionData != null && appAnomalyDetectionData.length() > 0) {
                            // optBoolean returns false when "enabled" is missing or not a boolean.
                            appAnomalyEnabled = appAnomalyDetectionData.optBoolean("enabled");
                        }
                    }
                    else {
                        AnalyticsLogger.logVerbose(this.logTag,
                                "[SRA] Risk Engine data is not found under tenant policy data.");
                    }
                }
                else {
                    AnalyticsLogger.logVerbose(this.logTag,
                            "[SRA] Tenant policy data is not found under effective policy.");
                }
                JSONObject policyData = effectivePolicy.isNull("policyData") ? null :
                        effectivePolicy.optJSONObject("policyData");
                if (policyData != null && policyData.length() > 0) {
                    JSONObject identityPolicyData = policyData.isNull("identityPolicy") ? null :
                            policyData.optJSONObject("identityPolicy");
                    if (identityPolicyData != null && identityPolicyData.length() > 0) {
                        JSONArray riskFactorsData = identityPolicyData.isNull("riskFactors") ? null :
                                identityPolicyData.optJSONArray("riskFactors");
                        if (riskFactorsData != null && riskFactorsData.length() > 0) {
                            int factorsCount = riskFactorsData.length();
                            for (int itr = 0; itr < factorsCount; itr++) {
                                // optString yields "" for a null or missing element, which the
                                // empty check below skips.
                                String factor = riskFactorsData.optString(itr);
                                if (true != GdUtils.isEmpty(factor)) {
                                    if (factor.equals("appAnomalyDetection")) {
                                        isAppAnomalyFactorFound = true;
                                        // The first match is enough, so the scan stops early.
                                        break;
                                    }
                                }
                            }
                        } else {
                            AnalyticsLogger.logVerbose(this.logTag,
                                    "[SRA] Risk Factors data is not found under identity policy data.");
                        }
                    } else {
                        AnalyticsLogger.logVerbose(this.logTag,
                                "[SRA] Identity policy data is not found under effective policy.");
                    }
                } else {
                    AnalyticsLogger.logVerbose(this.logTag,
                            "[SRA] Policy data is not available under effective policy.");
                }

                // For example, enabled=true with riskFactors ["location","appAnomalyDetection"]
                // gives true. enabled=true with riskFactors ["location"] gives false.
                boolean newCaParticipationStatus = appAnomalyEnabled && isAppAnomalyFactorFound;

                // The setter runs only when the value changes, so a repeated identical policy
                // causes no write and logs only at verbose level.
                if (newCaParticipationStatus != CaParticipationManager.getInstance().isParticipating()) {
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] CA Participation Status: " + newCaParticipationStatus);
                    CaParticipationManager.getInstance().setParticipating(newCaParticipationStatus);
                } else {
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] No change in CA Participation Status.");
                }
            } else {
                AnalyticsLogger.logVerbose(this.logTag, "[SRA] Effective policy data is not found in payload.");
            }

            // Handle GeoBlock Info
            if (sraResponse.getGeoBlockInfo() != null) {
                // A non-null block info clears the stored geo info. Otherwise the response's geo
                // info, possibly null, is stored.
                ServiceRegistry.getAppConfig().resetGeoInfo();
            } else {
                ServiceRegistry.getAppConfig().setGeoInfo(sraResponse.getGeoInfo());
            }

            String operatingMode = sraResponse.getOperatingMode();
            // PASSIVE mode always ends here. It reverts any stored profile overrides, unblocks a
            // blocked app and reports success, so SIS actions are never acted on.
            if (operatingMode != null && operatingMode.equals("PASSIVE")) {
                AnalyticsLogger.logVerbose(this.logTag, "[SRA] Operating Mode is passive.");
                ArrayList prevDynamicsPolicyOverrideList =
                        DynamicsPolicyStore.getInstance().getProfileOverrides();
                // Overrides are reverted only when the store holds at least one. Results arrive
                // through RevertProfileCallback.
                if (prevDynamicsPolicyOverrideList != null
                        && !prevDynamicsPolicyOverrideList.isEmpty()) {
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] Perform revert dynamics override profile action, as operating mode is passive.");
                    ProfileOverrideManager.getInstance()
                            .revertProfileOverrides(prevDynamicsPolicyOverrideList, new RevertProfileCallback());
                }
                // For performing Unblock operation
                if (GeoBlockManager.getInstance().isBlocked()) {
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently in Blocked state.");
                    // Invoke default Unblock
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Perform default Unblock.");
                    // The unblock runs only if the provider reports the app as authorized. The
                    // callback below reports success either way.
                    if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                        AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo unblock since application is not authorized once.");
                    } else {
                        GeoBlockManager.getInstance().unblock();
                    }
                    // Reports the description that SraErrorCode gives for 200 when the app was
                    // blocked, and a fixed passive-mode message otherwise.
                    publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
                } else {
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Cannot perform default Unblock operation as App is currently NOT in Blocked state.");
                    publicCallback.onResult(true, 200, "[SRA] Operating Mode is passive.");
                }
                return;
            }

            // Getting SIS Actions instance
            SraResponse.SisActions sisActions = sraResponse.getSisActions();
            // isActionPulled becomes true only when at least one of the three recognised action
            // types is in the map.
            HashMap<String, SraResponse.SisActions.SisAction> action = null;
            boolean isActionPulled = false;

            if (sisActions != null) {
                // Get SIS Action
                action = sisActions.getActions();
                if (action != null && !action.isEmpty()) {
                    // Check for the app specific operation actions regardless its types.
                    boolean reauthenticationRequired = action.get("app:reAuthenticateToConfirm") != null;
                    boolean blockRequired = action.get("app:blockApplication") != null;
                    boolean assignProfileRequired = action.get("app:assignDynamicsProfile") != null;
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Available sis action(s) REACH: " + reauthenticationRequired + " BLOCK: " + blockRequired + " ASSIGN DYNAMICS PROFILE: " + assignProfileRequired);
                    isActionPulled = reauthenticationRequired || blockRequired || assignProfileRequired;
                    if (!isActionPulled) {
                        AnalyticsLogger.logInfo("[SRA] Valid SIS Actions REACH, BLOCK or ASSIGN DYNAMICS PROFILE is not found.", this.logTag);
                    }
                } else {
                    AnalyticsLogger.logInfo("[SRA] No actions found under SIS Actions.", this.logTag);
                }
            } else {
                AnalyticsLogger.logInfo("[SRA] SIS Actions is Null.", this.logTag);
            }

            if (isActionPulled) {
                // The single and multiple branches are chosen by map size, which counts
                // unrecognised "app:" types too. For example, block plus "app:foo" has size 2 and
                // takes the multiple-action branch.
                SraResponse.SisActions.SisAction sisAction;
                // This block of code would be executed only WHEN a SINGLE action is received.
                if (sraResponse.getSisActions().getActions().size() <= 1) {
                    // In the single branch, isActionPulled guarantees that the one key is a
                    // recognised type. Exactly one of these flags is then true, and the chain
                    // below gives re-authenticate, then block, then assign profile.
                    final boolean hasReAuthAction = SraProcessor.hasSisAction(sraResponse, "app:reAuthenticateToConfirm");
                    final boolean hasBlockAction = SraProcessor.hasSisAction(sraResponse, "app:blockApplication");
                    final boolean hasAssignProfileAction = SraProcessor.hasSisAction(sraResponse, "app:assignDynamicsProfile");
                    String selectedActionType;
                    if (hasReAuthAction) {
                        // Ignore if REACH is already handled and trigger only if it is new REACH.
                        if (isAsyncPolicyEmail) {
                            // An async policy email means re-authentication already ran for this
                            // event. The method reports and returns before any override revert.
                            AnalyticsLogger.logSerial(this.logTag, "[SRA] Ignore REACH as it is already handled for the event.");
                            publicCallback.onResult(true, 200, "REACH is already handled for the SRA event.");
                            return;
                        }
                        selectedActionType = "app:reAuthenticateToConfirm";
                    } else {
                        selectedActionType = hasBlockAction ? "app:blockApplication"
                                : hasAssignProfileAction ? "app:assignDynamicsProfile" : null;
                    }
                    // sisAction is null when no type was selected or the selected key maps to
                    // nothing.
                    sisAction = sraResponse.getSisActions().getActions().get(selectedActionType);
                    if (sisAction == null) {
                        AnalyticsLogger.logInfo("[SRA] SIS Action is null.", this.logTag);
                        publicCallback.onResult(true, 200, "SIS Action is null while performing action.");
                        return;
                    }
                    String actionType = sisAction.getActionType();
                    if (GdUtils.isEmpty(actionType)) {
                        AnalyticsLogger.logInfo("[SRA] Action type is null or empty.", this.logTag);
                        publicCallback.onResult(true, 200, "SIS Action Type is null or empty while performing action.");
                        return;
                    }
                    // Profile assignment keeps existing overrides, because it returns before the
                    // revert below. It also unblocks a blocked app, subject to the authorization
                    // check, and reports success.
                    if (actionType.equals("app:assignDynamicsProfile")) {
                        // The profile override is requested before the block state is checked, and
                        // its asynchronous result does not affect the description reported below.
                        assignProfile(sisAction.getActionAttributes());
                        // If Assign profile configured while in blocked state, then perform unblock
                        String description;
                        if (GeoBlockManager.getInstance().isBlocked()) {
                            AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently in Blocked state.");
                            // Invoke default Unblock
                            AnalyticsLogger.logSerial(this.logTag, "[SRA] Perform default Unblock.");
                            if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                                AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo unblock since application is not authorized once.");
                            } else {
                                GeoBlockManager.getInstance().unblock();
                            }
                            description = SraErrorCode.getDescription(200);
                        } else {
                            description = "Assigned dynamics profile.";
                        }
                        publicCallback.onResult(true, 200, description);
                        return;
                    }

                    // Revert the dynamics profile override assigned by the application, if any.
                    ArrayList prevDynamicsPolicyOverrideList =
                            DynamicsPolicyStore.getInstance().getProfileOverrides();
                    // A lone REACH or BLOCK means no profile is assigned, so previously stored
                    // overrides are reverted before the action runs.
                    if (prevDynamicsPolicyOverrideList != null
                            && !prevDynamicsPolicyOverrideList.isEmpty()) {
                        AnalyticsLogger.logVerbose(this.logTag, "[SRA] Calling revert profile API, as SRA response doesn't contains the assign profile action as single SIS action.");
                        ProfileOverrideManager.getInstance()
                                .revertProfileOverrides(prevDynamicsPolicyOverrideList, new RevertProfileCallback());
                    }

                    if (!actionType.equals("app:reAuthenticateToConfirm")) {
                        // Block is skipped when already blocked. Otherwise it is enforced and
                        // reported as success, even if enforceGeoBlock declined because the app
                        // was not authorized.
                        if (actionType.equals("app:blockApplication")) {
                            // Ignore if the app is already blocked.
                            if (GeoBlockManager.getInstance().isBlocked()) {
                                AnalyticsLogger.logSerial(this.logTag, "[SRA] Ignore BLOCK action as App is already in Blocked state.");
                                publicCallback.onResult(true, 200, "App is already Blocked.");
                                return;
                            }
                            AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently NOT in Blocked state.");
                            enforceGeoBlock(sisAction.getActionAttributes());
                            publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
                        }
                        return;
                    }

                    boolean isUnblocked;
                    // A single REACH on a blocked app unblocks first. This unblock is not gated on
                    // isAuthorized, unlike the default-unblock paths.
                    if (GeoBlockManager.getInstance().isBlocked()) {
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] App is currently in Blocked state.");
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] Before re-authenticate perform Unblock action.");
                        GeoBlockManager.getInstance().unblock();
                        isUnblocked = true;
                    } else {
                        isUnblocked = false;
                    }
                    if (isUnblocked) {
                        // Re-authenticate after a delay once the app is unblocked.
                        final ScheduledExecutorService ses = ActivityTracker.getInstance().getScheduledExecutor();
                        final Runnable runnable = new ReachAfterUnblockTask(this, sisAction, publicCallback);
                        // Runs the re-authentication 3 seconds later on the ActivityTracker
                        // executor. The callback travels with the task, and handleReach is not
                        // called directly here.
                        ses.schedule(runnable, 3, TimeUnit.SECONDS);
                        return;
                    }
                    // Not blocked, so control falls through to handleReach with the single REACH
                    // action.
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently NOT in Blocked state.");
                } else {
                    // This block of code will execute WHEN multiple actions are received.
                    final boolean hasReAuthAction = SraProcessor.hasSisAction(sraResponse, "app:reAuthenticateToConfirm");
                    final boolean hasBlockAction = SraProcessor.hasSisAction(sraResponse, "app:blockApplication");
                    // With several actions, profile assignment runs first whenever present.
                    // Otherwise stored overrides are reverted.
                    if (SraProcessor.hasSisAction(sraResponse, "app:assignDynamicsProfile")) {
                        assignProfile(sraResponse.getSisActions().getActions()
                                .get("app:assignDynamicsProfile").getActionAttributes());
                    } else {
                        // Revert the dynamics profile override assigned by the application, if any.
                        ArrayList prevDynamicsPolicyOverrideList =
                                DynamicsPolicyStore.getInstance().getProfileOverrides();
                        if (prevDynamicsPolicyOverrideList != null
                                && !prevDynamicsPolicyOverrideList.isEmpty()) {
                            AnalyticsLogger.logVerbose(this.logTag, "[SRA] Calling revert profile API, as SRA response doesn't contains the assign profile action along with other SIS actions.");
                            ProfileOverrideManager.getInstance()
                                    .revertProfileOverrides(prevDynamicsPolicyOverrideList, new RevertProfileCallback());
                        }
                    }

                    // Ignore if REACH is already handled.
                    if (isAsyncPolicyEmail && hasReAuthAction) {
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] Ignore REACH as it is already handled for the event.");
                        // REACH is skipped because it was already handled. What remains is the
                        // block decision: report when there is no block action, enforce when not
                        // yet blocked, report "already Blocked" otherwise.
                        if (!hasBlockAction) {
                            publicCallback.onResult(true, 200, "REACH is already handled for the SRA event.");
                            return;
                        }
                        if (!GeoBlockManager.getInstance().isBlocked()) {
                            AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently NOT in Blocked state.");
                            enforceGeoBlock(sraResponse.getSisActions().getActions()
                                    .get("app:blockApplication").getActionAttributes());
                            publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
                            return;
                        }
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] Ignore BLOCK action as App is already in Blocked state.");
                        publicCallback.onResult(true, 200, "App is already Blocked.");
                        return;
                    }

                    // While blocked, a block action wins and is reported as already done. Without
                    // block or REACH, for example assign plus "app:foo", the method returns
                    // without calling publicCallback.
                    if (GeoBlockManager.getInstance().isBlocked()) {
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] Ignore both REACH and BLOCK actions as App is already in Blocked state.");
                        if (hasBlockAction) {
                            publicCallback.onResult(true, 200, "App is already Blocked.");
                            return;
                        }
                        if (!hasReAuthAction) {
                            return;
                        }
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] App is currently in Blocked state.");
                        AnalyticsLogger.logSerial(this.logTag, "[SRA] Before re-authenticate perform Unblock action.");
                        // Invoke default Unblock
                        if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                            AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo unblock since application is not authorized once.");
                        } else {
                            // The unblock is gated on authorization here. The re-handling task
                            // below is scheduled either way.
                            GeoBlockManager.getInstance().unblock();
                        }
                        // Handle the response again after a delay once the app is unblocked.
                        final ScheduledExecutorService ses = ActivityTracker.getInstance().getScheduledExecutor();
                        final Runnable runnable = new ResponseAfterUnblockTask(this, sraResponse, publicCallback);
                        // Re-runs handling of the same response after 3 seconds, so the REACH is
                        // evaluated again once the app is no longer blocked.
                        ses.schedule(runnable, 3, TimeUnit.SECONDS);
                        return;
                    }

                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently NOT in Blocked state.");
                    AnalyticsLogger.logSerial(this.logTag, "Ignore BLOCK action and consider REACH action as App is currently NOT in Blocked state.");
                    // Not blocked and without REACH, a block action is enforced. Assign plus
                    // "app:foo" alone returns without calling publicCallback. For example,
                    // {assign, block} assigns the profile, enforces the block and reports success.
                    if (!hasReAuthAction) {
                        if (hasBlockAction) {
                            enforceGeoBlock(sraResponse.getSisActions().getActions()
                                    .get("app:blockApplication").getActionAttributes());
                            publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
                        }
                        return;
                    }
                    // REACH takes precedence over BLOCK when the app is not blocked, so the block
                    // action is dropped.
                    sisAction = sraResponse.getSisActions().getActions().get("app:reAuthenticateToConfirm");
                }
                // Reached from a single REACH on an unblocked app, or from several actions that
                // include REACH on an unblocked app with no async policy email. publicCallback is
                // used only if handleReach fails.
                handleReach(sisAction.getActionAttributes(), publicCallback);
            } else {
                // Revert the dynamics profile override assigned by the application, if any.
                ArrayList prevDynamicsPolicyOverrideList =
                        DynamicsPolicyStore.getInstance().getProfileOverrides();
                // No recognised action means no profile should stay assigned, so stored overrides
                // are reverted.
                if (prevDynamicsPolicyOverrideList != null
                        && !prevDynamicsPolicyOverrideList.isEmpty()) {
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] Perform revert dynamics profile override action, as response contains no SIS actions.");
                    ProfileOverrideManager.getInstance()
                            .revertProfileOverrides(prevDynamicsPolicyOverrideList, new RevertProfileCallback());
                }
                // For performing Unblock operation.
                if (GeoBlockManager.getInstance().isBlocked()) {
                    AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently in Blocked state.");
                    // Invoke default Unblock
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Perform default Unblock.");
                    if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                        AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo unblock since application is not authorized once.");
                    } else {
                        GeoBlockManager.getInstance().unblock();
                    }
                    publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
                } else {
                    AnalyticsLogger.logSerial(this.logTag, "[SRA] Cannot perform default Unblock operation as App is currently NOT in Blocked state.");
                    // Success is reported even though nothing was done.
                    publicCallback.onResult(true, 200, "No SIS Actions found");
                }
                return;
            }
        } else {
            // Revert the dynamics profile override assigned by the application, if any.
            ArrayList prevDynamicsPolicyOverrideList =
                    DynamicsPolicyStore.getInstance().getProfileOverrides();
            // A null response gets the same cleanup as a response without actions: revert
            // overrides, then unblock if blocked.
            if (prevDynamicsPolicyOverrideList != null
                    && !prevDynamicsPolicyOverrideList.isEmpty()) {
                AnalyticsLogger.logVerbose(this.logTag, "[SRA] Perform revert dynamics profile override action, as response is null.");
                ProfileOverrideManager.getInstance()
                        .revertProfileOverrides(prevDynamicsPolicyOverrideList, new RevertProfileCallback());
            }
            if (GeoBlockManager.getInstance().isBlocked()) {
                AnalyticsLogger.logVerbose(this.logTag, "[SRA] App is currently in Blocked state.");
                // Invoke default Unblock
                AnalyticsLogger.logSerial(this.logTag, "[SRA] Perform default Unblock.");
                if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                    AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo unblock since application is not authorized once.");
                } else {
                    GeoBlockManager.getInstance().unblock();
                }
                publicCallback.onResult(true, 200, SraErrorCode.getDescription(200));
            } else {
                // Reported as success, so callers cannot tell a missing response from a handled
                // one by the flag.
                publicCallback.onResult(true, 200, "No SRA response is received.");
            }
            return;
        }
    }
    /**
     * Method to enforce Geo Block.
     * @param actionAttrs Have information about the geo block title and message.
     */
    protected final void enforceGeoBlock(JSONObject actionAttrs)
    {
        // Exceptions are logged and swallowed, and nothing is returned. Callers report their own
        // success regardless of the outcome.
        try {
            boolean isError = false;

            // Verify the given action attributes data is valid or not.
            if (actionAttrs == null || !(actionAttrs.length() >= 0)) {
                isError = true;
            }

            // Missing title or message keys pass null to GeoBlockManager.block.
            String title = (false == isError && !actionAttrs.isNull("geo_block_title")) ?
                    actionAttrs.optString("geo_block_title") : null;
            String message = (false == isError && !actionAttrs.isNull("geo_block_message")) ?
                    actionAttrs.optString("geo_block_message") : null;

            new PassThroughAdapter();
            // The block is applied only when the provider reports the app as authorized. Otherwise
            // a warning is logged and the app stays unblocked.
            if (true != ((AnalyticsManager) ProviderHolder.getProvider()).isAuthorized()) {
                AnalyticsLogger.logWarning("bvvac", "Cannot enforce Geo block since application is not authorized once.");
            } else {
                GeoBlockManager.getInstance().block(title, message);
            }
        } catch (Exception e) {
            AnalyticsLogger.logSerial(this.logTag, "[SRA] Exception generated while enforcing Geo Block: " + e.getLocalizedMessage());
        }
    }
}
