/*
 * Runs the actions in a BIS request and reports each outcome back by broadcast. execute walks the
 * "actions" array in order, dispatches on each "actionType" to the database, platform manager,
 * workspace manager or policy applier, then calls sendResponse with the request's token and a
 * result string. A thrown exception ends the loop, so actions already handled have had their
 * responses sent, while the failing action and any later ones get no response.
 */
package security;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

import actions.ActionException;

import misabex.MisaBexApplier;

import org.json.JSONException;
import org.json.JSONObject;

import z.EmaException;
import logging.ReportLogger;

public class BisActionExecutor {
    /** Logger. **/
    private final ReportLogger logger = ReportLogger.getInstance();
    /** Instance of a Database. **/
    private final Db database;
    /** PlatformManager. **/
    private final PlatformManager platformManager;
    /** Instance of the {@link WorkspaceManager}. **/
    private final WorkspaceManager workspaceController;
    /** The policy applier. **/
    private final MisaBexApplier misaBexApplier;

    /**
     * Stores the four collaborators as given; the policy applier is used only by the two override
     * actions.
     */
    public BisActionExecutor(final Db db, final PlatformManager platformManager,
            final WorkspaceManager workspaceController, final MisaBexApplier itPoilicyApplier) {
        this.database = db;
        this.platformManager = platformManager;
        this.workspaceController = workspaceController;
        this.misaBexApplier = itPoilicyApplier;
    }

    /**
     * Sends a response to the request BIS checks.
     */
    private void sendResponse(final String action, final String token, final String result) {
        // Each call carries just one action and its result next to the token, so a request with
        // several actions produces one broadcast per action rather than a combined reply.
        final var intent = new Bundle();
        intent.putString("mdmActionsToken", token);
        intent.putString(action, result);
        platformManager.getActivityLauncher().sendBroadcast(new Intent("BISAction.BIS_MDM_ACTION_RESPONSE").putExtra("MDMActionsResults", intent));
    }

    private String applyOverridePolicy(final JSONObject action) throws ActionException, JSONException {
        logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                "Execute: SetOverridePolicy command");

        // getJSONObject throws JSONException when "actionAttributes" is missing or not an object,
        // which propagates out of execute before any response for this action is sent.
        final var attributes = action.getJSONObject("actionAttributes");
        logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                "actionAttributes: " + String.valueOf(attributes));

        // Whatever the applier returns is sent as its String.valueOf text.
        return String.valueOf(misaBexApplier.applyOverrideProfile(attributes));
    }

    private String revertOverridePolicy() throws ActionException {
        logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                "Execute: RevertOverridePolicy command");

        return String.valueOf(misaBexApplier.revertOverrideProfile());
    }

    void execute(final JSONObject bisAction) throws ActionException, JSONException, EmaException {
        // A null request does nothing and broadcasts nothing.
        if (bisAction != null) {
            // optString yields an empty string when the token is absent, so responses still go
            // out, just with an empty "mdmActionsToken".
            final var token = bisAction.optString("mdmActionsToken");
            // optJSONArray returns null when "actions" is missing or not an array, and then no
            // action runs.
            final var actions = bisAction.optJSONArray("actions");

            if (actions != null) {
                for (var i = 0; i < actions.length(); i++) {

                    // getJSONObject and getString throw JSONException for a non-object entry or a
                    // missing "actionType", stopping the loop at this index.
                    final var action = actions.getJSONObject(i);
                    final var actionType = action.getString("actionType");
                    // Stays "false" unless a case below assigns a result, so cases that only log
                    // or call the workspace manager report "false".
                    String result = "false";

                    switch (actionType) {
                        case "DEVICE_LOCK":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: LockDevice command");
                            final var profileType = database.getDirectBootManagementType();
                            // Because && binds tighter than ||, this passes for
                            // AFW_WORK_SPACE_ONLY whatever the owner state, and for
                            // AFW_FULL_CONTROL only when the app is device owner; any other type,
                            // including null, leaves the result "false".
                            if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(profileType)
                                    || "AFW_FULL_CONTROL".equalsIgnoreCase(profileType)
                                            && platformManager.isDeviceOwner()) {
                                platformManager.getRestrictionManager().releaseResources();
                                result = Boolean.TRUE.toString();
                            }
                            break;

                        case "DEVICE_BLOCK_WORKSPACE":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: BlockWorkspace command");
                            break;

                        case "DEVICE_UNBLOCK_WORKSPACE":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: UnblockWorkspace command");
                            break;

                        case "DEVICE_LOCK_WORKSPACE":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: LockWorkspace command");
                            workspaceController.requireBisReauthentication();
                            break;

                        case "DEVICE_DISABLE_WORKSPACE":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: DisableDeviceWorkspace command");
                            workspaceController.disableWorkspace(WorkspaceManager.DisableReason.BIS);
                            break;

                        case "DEVICE_ENABLE_WORKSPACE":
                            logger.log(ReportLogger.debugLevel, BisActionExecutor.class,
                                    "Execute: EnableDeviceWorkspace command");
                            workspaceController.removeDisableReason(WorkspaceManager.DisableReason.BIS);
                            break;

                        case "DEVICE_APPLY_MDM_POLICY_OVERRIDE":
                            // The override actions report the applier's result instead of the
                            // default; an ActionException thrown here means this action gets no
                            // response.
                            result = applyOverridePolicy(action);
                            break;
                        case "DEVICE_REVERT_MDM_POLICY_OVERRIDE":
                            result = revertOverridePolicy();
                            break;

                        //An unsupported action occured.. Can't do anything about that.
                        default:
                            // Unknown types are logged and still answered, with "false" as the
                            // result.
                            logger.log(ReportLogger.warningLevel, BisActionExecutor.class,
                                    "Unknown BIS action: " + actionType);
                            break;
                    }

                    // Reached by every action that leaves the switch normally, using the raw
                    // actionType as the bundle key.
                    sendResponse(actionType, token, result);
                }
            }
        }
    }
}
