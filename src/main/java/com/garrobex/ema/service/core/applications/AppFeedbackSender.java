/*
 * Stores the keyed app states an app reports, sends them to the MDM server as ItemList DTOs, and
 * advertises app names and the feedback receiver to the platform. Each app's feedback lives in one
 * ApplicationFeedbackProfile whose sent status moves from NOT_SENT to PENDING when claimed and to
 * SENT after a successful submit. Feedback goes out either right away through a scheduled
 * immediate job, capped per app per day, or in batches through a poll job that re-queues itself
 * while batches come back full. Status changes go through synchronized methods on this instance,
 * so a read-check-write on a profile is not interleaved with another one.
 */
package com.garrobex.ema.service.core.applications;

import app.device2.NetworkException;
import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrobex.ema.event.receiver.FeedbackServiceReceiver;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ApplicationFeedbackProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.UtilException;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemLists;
import com.brarovia.mdm.v1.dto.StringValue;

import activation.MaConfigApplier;
import activation.ServerCapabilitiesChecker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ReportLogger;

/** Handles sending app config states for synchronizing app configuration to server.  */
public class AppFeedbackSender {

    /**
     * Cap on immediate sends per app per local calendar day, as judged by DateUtils.isToday; batch
     * sends do not count toward it.
     */
    private static final int MAX_FFS_FOR_APP_PER_DAY = 4;
    /**
     * Largest batch one poll run loads; a batch of exactly this size makes sendPendingFeedbacks
     * queue another poll, since more unsent feedback may remain.
     */
    private static final int MAX_FFS_PER_JOB = 5;

    private final ReportLogger logger = ReportLogger.getInstance();

    private final Db db;
    private final MDMInterfaceFactory mdmInterfaceFactory;
    private final PlatformManager platformManager;
    private final JobScheduler jobScheduler;
    private final MaConfigApplier maConfigApplier;
    private final ServerCapabilitiesChecker serverCapabilitiesChecker;

    AppFeedbackSender(Db db, MDMInterfaceFactory mdmInterfaceFactory, PlatformManager platformManager,
            JobScheduler jobScheduler, MaConfigApplier maConfigApplier, ServerCapabilitiesChecker serverCapabilitiesChecker) {
        this.db = db;
        this.mdmInterfaceFactory = mdmInterfaceFactory;
        this.platformManager = platformManager;
        this.jobScheduler = jobScheduler;
        this.maConfigApplier = maConfigApplier;
        this.serverCapabilitiesChecker = serverCapabilitiesChecker;
    }

    /**
     * Saves new feedback from an app as not sent. Returns true if the app's immediate feedback daily quota is exceeded, otherwise false.
     */
    private synchronized boolean recordFeedbackAndCheckQuota(String appPackageName,
            JSONArray bundleJSONArray) {
        // The new state replaces any earlier unsent one, and the status is forced back to NOT_SENT
        // even if the profile was PENDING or SENT, so a batch or immediate send still in flight
        // will not mark this newer state as SENT.
        ApplicationFeedbackProfile applicationFeedbackProfile = (ApplicationFeedbackProfile) db
                .loadProfile(appPackageName, DbEnum.APP_FEEDBACK_PROFILE);
        applicationFeedbackProfile.setSentStatus(ApplicationFeedbackProfile.SentStatus.NOT_SENT);
        applicationFeedbackProfile.setKeyedAppState(bundleJSONArray.toString());
        db.saveProfile(applicationFeedbackProfile);

        // Check if immediate app feedback daily quota has been exceeded.
        boolean isAppLimited = DateUtils.isToday(applicationFeedbackProfile.getImmediateLastUpdatedTimeMillis())
                && applicationFeedbackProfile.getImmediateDailyCounter() >= MAX_FFS_FOR_APP_PER_DAY;

        logger.log(ReportLogger.DEBUG, AppFeedbackSender.class, "Immediate app feedback daily quota is " + (isAppLimited ? "exceeded" : "not exceeded") + " for " + appPackageName + ". Daily counter: " + applicationFeedbackProfile.getImmediateDailyCounter());
        return isAppLimited;
    }

    private boolean isAppInstalled(String appPackage) {
        return (null != db.findProfile(appPackage, DbEnum.APP));
    }

    /**
     * Loads at most MAX_FFS_PER_JOB unsent profiles and marks each one PENDING before it is sent,
     * so a following markFeedbackSent (PENDING to SENT) applies to it.
     */
    private synchronized List<ApplicationFeedbackProfile> loadUnsentFeedback() {
        List<ApplicationFeedbackProfile> applicationFeedbackProfiles = db.getUnsentFeedbackProfiles(MAX_FFS_PER_JOB);
        for (ApplicationFeedbackProfile applicationFeedbackProfile : applicationFeedbackProfiles) {
            changeSentStatus(applicationFeedbackProfile, ApplicationFeedbackProfile.SentStatus.NOT_SENT, ApplicationFeedbackProfile.SentStatus.PENDING);
        }
        return applicationFeedbackProfiles;
    }

    /**
     * Returns the app's profile ready for an immediate send, or null when it has no profile, is
     * already SENT, or has reached today's quota; a profile already PENDING, for example one taken
     * by a running batch, is returned as it is.
     */
    private synchronized ApplicationFeedbackProfile claimPendingFeedback(String appPackageName) {
        ApplicationFeedbackProfile applicationFeedbackProfile = (ApplicationFeedbackProfile) db.findProfile(appPackageName, DbEnum.APP_FEEDBACK_PROFILE);
        if (applicationFeedbackProfile != null) {
            boolean isNotSent = applicationFeedbackProfile.getSentStatus() == ApplicationFeedbackProfile.SentStatus.NOT_SENT;
            boolean isPending = applicationFeedbackProfile.getSentStatus() == ApplicationFeedbackProfile.SentStatus.PENDING;

            // Check if immediate app feedback daily quota has been exceeded.
            boolean isAppLimited = DateUtils.isToday(applicationFeedbackProfile.getImmediateLastUpdatedTimeMillis())
                    && applicationFeedbackProfile.getImmediateDailyCounter() >= MAX_FFS_FOR_APP_PER_DAY;

            logger.log(ReportLogger.DEBUG, AppFeedbackSender.class, "Immediate app feedback daily quota is " + (isAppLimited ? "exceeded" : "not exceeded") + " for " + appPackageName + ". Daily counter: " + applicationFeedbackProfile.getImmediateDailyCounter());

            if ((isNotSent || isPending) && !isAppLimited) {
                changeSentStatus(applicationFeedbackProfile,
                        ApplicationFeedbackProfile.SentStatus.NOT_SENT, ApplicationFeedbackProfile.SentStatus.PENDING);
                return applicationFeedbackProfile;
            }
        }
        return null;
    }

    /**
     * Only a PENDING profile becomes SENT; if recordFeedbackAndCheckQuota stored newer feedback
     * after the claim, the status is NOT_SENT and stays so, keeping the newer state queued.
     */
    private synchronized void markFeedbackSent(String appPackageName) {
        ApplicationFeedbackProfile applicationFeedbackProfile = (ApplicationFeedbackProfile) db.findProfile(appPackageName, DbEnum.APP_FEEDBACK_PROFILE);
        if (applicationFeedbackProfile != null) {
            changeSentStatus(applicationFeedbackProfile, ApplicationFeedbackProfile.SentStatus.PENDING, ApplicationFeedbackProfile.SentStatus.SENT);
        }
    }

    /**
     * Turns each feedback Bundle into one JSON object; a bundle that throws JSONException is
     * logged and skipped, so the array can be shorter than the list or empty.
     */
    private JSONArray buildStateArray(List<Bundle> bundles) {
        JSONArray array = new JSONArray();
        for (Bundle bundle : bundles) {
            JSONObject stateObject = new JSONObject();
            try {
                stateObject.put("key", bundle.getString("APP_STATE_KEY"));
                stateObject.put("timestamp", bundle.getLong("APP_STATE_TIMESTAMP"));
                stateObject.put("severity", bundle.getInt("APP_STATE_SEVERITY"));
                stateObject.put("message", bundle.getString("APP_STATE_MESSAGE"));
                stateObject.put("data", bundle.getString("APP_STATE_DATA"));
                array.put(stateObject);
            } catch (JSONException e) {
                logger.log(ReportLogger.WARNING, AppFeedbackSender.class,
                        "Failed to convert bundle array list to JSONArray", e);
            }
        }
        return array;
    }

    /**
     * Compare-and-set on the sent status: the profile is changed and saved only when its current
     * status equals statusToReplace, otherwise nothing is written.
     */
    private synchronized void changeSentStatus(ApplicationFeedbackProfile applicationFeedbackProfile,
            ApplicationFeedbackProfile.SentStatus statusToReplace, ApplicationFeedbackProfile.SentStatus newStatus) {
        if (applicationFeedbackProfile.getSentStatus() == statusToReplace) {
            applicationFeedbackProfile.setSentStatus(newStatus);
            db.saveProfile(applicationFeedbackProfile);
        }
    }

    /**
     * Called only after a successful immediate submit; batch sends leave the counter alone.
     */
    private synchronized void incrementDailyCounter(String appPackageName) {
        ApplicationFeedbackProfile applicationFeedbackProfile = (ApplicationFeedbackProfile) db.findProfile(appPackageName, DbEnum.APP_FEEDBACK_PROFILE);

        if (applicationFeedbackProfile != null) {

            long lastSentTimeMillis = applicationFeedbackProfile.getImmediateLastUpdatedTimeMillis();
            int dailyCounter = applicationFeedbackProfile.getImmediateDailyCounter();


            // Check if lastSentTimeMillis happened today.
            if (DateUtils.isToday(lastSentTimeMillis)) {
                applicationFeedbackProfile.setImmediateDailyCounter(++dailyCounter);

                logger.log(ReportLogger.DEBUG, AppFeedbackSender.class, "Increment app feedback daily counter. Daily counter: " + applicationFeedbackProfile.getImmediateDailyCounter());
            } else {
                applicationFeedbackProfile.setImmediateDailyCounter(1);

                logger.log(ReportLogger.DEBUG, AppFeedbackSender.class, "Reset app feedback daily counter. Daily counter: " + applicationFeedbackProfile.getImmediateDailyCounter());
            }

            // Storing the send time is what lets the next isToday check tell a same-day count from
            // a stale one.
            applicationFeedbackProfile.setImmediateLastUpdatedTimeMillis(System.currentTimeMillis());
            db.saveProfile(applicationFeedbackProfile);
        }
    }

    /**
     * The packageName item is always added first, and sendPendingFeedbacks reads the package name
     * back from index 0.
     */
    private ItemList buildItemList(ApplicationFeedbackProfile applicationFeedbackProfile) {
        ItemList itemList = new ItemList();
        itemList.getItem().add(BDMIUtils
                .createConfigItem("packageName", applicationFeedbackProfile.getProfileName()));
        // key, timestamp and severity are read with getString, getLong and getInt, which throw
        // JSONException when missing; message and data use optString and tolerate absence.
        try {
            ItemLists itemLists = new ItemLists();
            JSONArray jsonArray = new JSONArray(applicationFeedbackProfile.getKeyedAppState());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ItemList stateItemList = new ItemList();
                List<ConfigItem> stateConfigItem = stateItemList.getItem();
                stateConfigItem.add(BDMIUtils
                        .createConfigItem("appConfigStateKey", jsonObject.getString("key")));
                stateConfigItem.add(BDMIUtils
                        .createConfigItem("appConfigStateTimestamp",
                                new Date(jsonObject.getLong("timestamp"))));
                stateConfigItem.add(BDMIUtils
                        .createConfigItem("appConfigStateSeverity",
                                jsonObject.getInt("severity")));
                stateConfigItem.add(BDMIUtils
                        .createConfigItem("appConfigStateMessage",
                                jsonObject.optString("message")));
                stateConfigItem.add(BDMIUtils
                        .createConfigItem("appConfigStateData",
                                jsonObject.optString("data")));
                // Add the stated ConfigItems to an ItemList list of ItemLists
                itemLists.getItems().add(stateItemList);
            }
            // Add the ItemLists with its multiple ItemList(s) to the ConfigItem of the ItemList
            itemList.getItem().add(BDMIUtils
                    .createConfigItem("keyedAppConfigState", itemLists));
        } catch (JSONException e) {
            // On a parse failure the list keeps only the packageName item and is still returned
            // and submitted.
            logger.log(ReportLogger.WARNING, AppFeedbackSender.class, "Failed to convert feedback profile to item list", e);
        }

        return itemList;
    }

    /**
     * Resets the sent status of all stored app feedback profiles to not sent.
     */
    synchronized void resetAllToNotSent() {
        // Every stored profile, SENT ones included, becomes NOT_SENT so the next poll sends them
        // all again; daily counters are left untouched.
        List<ApplicationFeedbackProfile> applicationFeedbackProfiles = db.getProfilesOfType(DbEnum.APP_FEEDBACK_PROFILE);
        for (ApplicationFeedbackProfile applicationFeedbackProfile : applicationFeedbackProfiles) {
            applicationFeedbackProfile.setSentStatus(ApplicationFeedbackProfile.SentStatus.NOT_SENT);
            db.saveProfile(applicationFeedbackProfile);
        }
    }

    /**
     * Optionally resets all feedbacks to not sent, then schedules the app feedback poll job.
     */
    void rescheduleFeedbackSend(boolean recalculateAppThrottle) {
        // When true, every stored feedback is resent by the poll, not just the unsent ones.
        if (recalculateAppThrottle) {
            resetAllToNotSent();
        }
        jobScheduler.schedulePoll(JobType.SEND_APP_FEEDBACK_POLL);
    }

    /**
     * Sends application config status to the server
     */
    void sendAppConfigStatus(String appPackageName) {
        // Immediate path: claim the profile, submit it, then mark it SENT and count it toward the
        // quota; on failure the profile stays PENDING and the counter is not raised.
        if (!TextUtils.isEmpty(appPackageName)) {
            ApplicationFeedbackProfile applicationFeedbackProfile = claimPendingFeedback(appPackageName);
            if (applicationFeedbackProfile != null) {
                ItemList itemList = buildItemList(applicationFeedbackProfile);
                try {
                    mdmInterfaceFactory.getInterface().submitItems(itemList);
                    markFeedbackSent(appPackageName);
                    incrementDailyCounter(appPackageName);
                } catch (UtilException | NetworkException | MdmException e) {
                    logger.log(ReportLogger.WARNING, AppFeedbackSender.class,
                            "Failed to send application config status to server", e);
                }
            }
        }
    }

    /** Saves and prepares application config status to be sent to the server */
    void handleFeedbackBundles(ArrayList<Bundle> bundles, boolean isImmediate) {
        if (bundles != null && !bundles.isEmpty()) {
            // The package name is taken from the first bundle only; all bundles in the list are
            // stored under that app.
            String appPackageName = bundles.get(0).getString("APP_FEEDBACK_PACKAGE_NAME");
            JSONArray jsonArray = buildStateArray(bundles);

            // Nothing is stored when the package name is empty or no bundle converted.
            if (!TextUtils.isEmpty(appPackageName) && jsonArray.length() > 0) {

                // The feedback is always stored as NOT_SENT; without an immediate job it waits for
                // the next batch poll.
                boolean isAppLimited = recordFeedbackAndCheckQuota(appPackageName, jsonArray);
                // An immediate job is queued only when asked, under quota, and enabled by
                // configuration; the quota uses the counter as it stood before this feedback.
                if (isImmediate && !isAppLimited && maConfigApplier.isAppConfigStateFeedbackEnabled2()) {
                    JobRequest jobPayload = new JobRequest(JobType.SEND_IMMEDIATE_APP_FEEDBACK_JOB);
                    jobPayload.putExtra("immediatePackageName", appPackageName);
                    jobScheduler.scheduleJob(jobPayload);
                }
            }
        }
    }

    /** Passes the names of all stored apps to the application manager when supported; returns whether it did. */
    boolean sendAllAppNames() {
        // Both checks must pass; otherwise nothing is sent and false is returned, while an empty
        // profile list still sends an empty list and returns true.
        if (serverCapabilitiesChecker.supportsApplicationFeedback() && !maConfigApplier.getSendAppConfigViaPlay2()) {
            List<ApplicationProfile> profileList = db.getProfilesOfType(DbEnum.APP);
            ArrayList<String> appList = new ArrayList<>();
            for (ApplicationProfile applicationProfile : profileList) {
                appList.add(applicationProfile.getProfileName());
            }
            platformManager.getApplicationManager().onAppListChanged(appList);
            return true;
        } else {
            return false;
        }
    }

    /** Passes the name of a given stored app to the application manager when supported. */
    void sendAppName(String appName) {
        if (serverCapabilitiesChecker.supportsApplicationFeedback() && !maConfigApplier.getSendAppConfigViaPlay2()) {
            // An app counts as installed when an APP profile exists for it in the Db.
            if (isAppInstalled(appName)) {
                ArrayList<String> appList = new ArrayList<>();
                appList.add(appName);
                platformManager.getApplicationManager().onAppListChanged(appList);
            }
        }
    }

    /** Enables the feedback receiver when the server and the activation mode support it. */
    void enableFeedbackReceiverIfNeeded() {
        // Enable FeedbackServiceReceiver only for supported servers and activation modes.
        String afwMode = db.getDirectBootManagementType();
        // Enabled for a workspace-only mode on a platform with managed users, or for user-privacy
        // and full-control modes when the personal service is available; the mode match ignores
        // case, and a null mode matches none. The receiver is never disabled here.
        if (serverCapabilitiesChecker.supportsApplicationFeedback() &&
                ((platformManager.supportsManagedUsers() &&
                        "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(afwMode))
                        || (platformManager.isPersonalServiceAvailable() &&
                        ("AFW_USER_PRIVACY".equalsIgnoreCase(afwMode)
                                || "AFW_FULL_CONTROL".equalsIgnoreCase(afwMode))))) {
            platformManager.getComponentToggler().setComponentEnabled(true, FeedbackServiceReceiver.class);
            logger.log(ReportLogger.DEBUG, AppFeedbackSender.class, "FeedbackServiceReceiver has been enabled");
        }
    }

    /** Sends a batch of unsent feedbacks to the server and schedules another poll when the batch was full. */
    void sendPendingFeedbacks() {
        // These profiles are now PENDING; each one whose submit fails stays PENDING until
        // resetAllToNotSent or newer feedback sets it back to NOT_SENT.
        List<ApplicationFeedbackProfile> applicationFeedbackProfiles = loadUnsentFeedback();
        if (!applicationFeedbackProfiles.isEmpty()) {
            ArrayList<ItemList> itemLists = new ArrayList<>();
            for (ApplicationFeedbackProfile applicationFeedbackProfile : applicationFeedbackProfiles) {
                itemLists.add(buildItemList(applicationFeedbackProfile));
            }
            logger.log(ReportLogger.DEBUG, AppFeedbackSender.class,
                    "Sending feedbacks for " + applicationFeedbackProfiles.size() + " apps");
            for (ItemList itemList : itemLists) {
                // Relies on buildItemList placing packageName first as a string value.
                String appPackageName = ((StringValue)itemList.getItem().get(0).getItemValue()).getValue();
                try {
                    mdmInterfaceFactory.getInterface().submitItems(itemList);
                    markFeedbackSent(appPackageName);
                } catch (UtilException | NetworkException | MdmException e) {
                    logger.log(ReportLogger.WARNING, AppFeedbackSender.class,
                            "Failed to send application feedback to the server", e);
                }
            }
            // With MAX_FFS_PER_JOB at 5, loading 5 profiles queues another poll, while loading 3
            // means the queue was drained and no poll is added.
            if (applicationFeedbackProfiles.size() == MAX_FFS_PER_JOB) {
                logger.log(ReportLogger.DEBUG, AppFeedbackSender.class,
                        "Add to the queue SendAppFeedbackPollJob to send other app feedbacks to the server");
                jobScheduler.schedulePoll(JobType.SEND_APP_FEEDBACK_POLL);
            }
        }
    }

    /** Reset custom app feedback daily counter */
    void resetDailyCounter(String appPackageName) {
        // A counter of 0 and a last update time of 0 clear the quota, since time 0 is never today.
        ApplicationFeedbackProfile applicationFeedbackProfile = (ApplicationFeedbackProfile) db.findProfile(appPackageName, DbEnum.APP_FEEDBACK_PROFILE);
        if (applicationFeedbackProfile != null) {
            logger.log(ReportLogger.DEBUG, AppFeedbackSender.class,"Reset app feedback daily counter for " + appPackageName);
            applicationFeedbackProfile.setImmediateDailyCounter(0);
            applicationFeedbackProfile.setImmediateLastUpdatedTimeMillis(0);
            db.saveProfile(applicationFeedbackProfile);
        }
    }
}
