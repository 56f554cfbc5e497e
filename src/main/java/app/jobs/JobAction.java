/*
 * Maps each schedulable job to the intent action string that triggers it, and turns an incoming
 * action string back into a constant. fromString scans the constants in declaration order and
 * compares the input case-insensitively against each constant's toString(), which returns the
 * action string rather than the constant name. A null or unmatched action yields UNKNOWN. The
 * action strings come from this app's own namespace, from the Android framework and from other
 * packages' broadcasts.
 */
package app.jobs;

/**
 * The actions represents all available jobs to be scheduled.
 *
 */
public enum JobAction {
    /**
     * The constant name is what valueOf() and name() use, while the quoted string is what
     * toString() and fromString() use, so a lookup from an incoming intent action has to go
     * through fromString.
     */
    ACCEPT_LOCATION("com.garrobex.ema.core.acceptlocation"),
    /**
     * Actions outside this app's namespace are kept exactly as the other package broadcasts them;
     * changing the text here would stop fromString from matching those broadcasts.
     */
    ACCOUNT_REAUTH_REQUIRED("com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED"),
    ACTIVATION_TIMEOUT("com.garrobex.ema.platform.activation.timeout"),
    ADMIN_SUPPORT_MESSAGES("com.garrobex.ema.core.admin.support.messages"),
    /**
     * fromString needs a whole-string match, so the longer action of ACTIVATION_INSIDE_CONTAINER
     * never resolves to ACTIVATION even though it begins with ACTIVATION's action.
     */
    ACTIVATION("com.garrobex.ema.service.core.activation"),
    ACTIVATION_INSIDE_CONTAINER("com.garrobex.ema.service.core.activation.inside.container"),
    APN_MANAGEMENT_PERSONAL("com.garrobex.ema.core.apn.management.personal"),
    APP_DETAILS("com.garrobex.ema.core.app.details"),
    APP_INSTALL("com.garrobex.ema.core.app.install"),
    APP_REVIEWS("com.garrobex.ema.core.app.reviews"),
    APPLY_KIOSK_MODE("com.garrobex.ema.core.kiosk.apply"),
    APPS_RESUME_DOWNLOAD("com.garrobex.ema.core.app.resumedownload"),
    APPS_REVIEWS_INFO("com.garrobex.ema.core.app.reviewsinfo"),
    APP_CATALOG("com.garrobex.ema.core.app.catalog"),
    APP_CATALOG_SEEN_UPDATE("com.garrobex.ema.core.app.catalog.seen.update"),
    APP_CATALOG_REVIEW("com.garrobex.ema.core.app.catalog.review"),
    AUDIT_LOG_RESULT("mdm.intent.action.dump.audit.log.result"),
    AUDIT_LOG_RESULT_R_PLUS("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT"),
    BB2FA_AUTH_RESPONSE("com.garrobex.ema.service.core.bb2fa.authresponse"),
    BB2FA_PRE_AUTH_REQUEST("com.garrobex.ema.service.core.bb2fa.preauthrequest"),
    BB2FA_QUICK_AUTH_REQUEST("com.garrobex.ema.service.core.bb2fa.quickauthrequest"),
    BB2FA_OTP_SEED_REQUEST("com.garrobex.ema.service.core.bb2fa.otpseedrequest"),
    BB2FA_GENERATE_OTP("com.garrobex.ema.service.core.bb2fa.generateotp"),
    BIS_TRACKING_JOB("com.garrobex.ema.core.bis.tracking"),
    BIS_UNLOCK_WORKSPACE("com.garrobex.ema.service.core.bis.unlock.workspace"),
    BOOTUP("com.garrobex.ema.platform.core.bootup"),
    BUG_REPORT_RESPONSE("com.garrobex.ema.platform.core.bugreportresponse"),
    DIRECT_BOOT("com.garrobex.ema.platform.core.directboot"),
    BROWSER_POKE("com.garrobex.ema.platform.browser.proxy.poke"),
    BULK_LAUNCH_APP("com.sec.enterprise.knox.intent.action.LAUNCH_APP"),
    BULK_UNENROLL("com.garrobex.ema.core.bulk.unenroll"),
    CATALOG_CLEANUP_JOB("com.garrobex.ema.core.app.catalog.cleanup"),
    CERTS_INSTALL("com.garrobex.ema.service.core.certificate.install"),
    CHECK_LOCATION_PROVIDER_STATUS("com.garrobex.ema.core.check.location.provider.status"),
    CHECK_PERSONAL_RESET_PASSWORD_TOKEN("com.garrobex.ema.platform.reset.password.token.check"),
    CLEAR_PERSONAL_RESET_PASSWORD_TOKEN("com.garrobex.ema.platform.reset.password.token.clear"),
    CLIENT_UPGRADE("com.garrobex.ema.core.client.upgrade"),
    CHECK_SHARED_LOCATION_DISALLOWED_STATUS("com.garrobex.ema.core.check.shared.location.disallowed.status"),
    COLLECT_GEO_HISTORY("com.garrobex.ema.core.geohistory"),
    COMPLETE_PERSONAL_ENROLLMENT("com.garrobex.ema.core.complete.enrollment"),
    CONFIGURE_GOOD_PROFILE_EMA_IN_KNOX("com.garrobex.ema.in.knox.configure.good.profile"),
    CONSENT_BANNER("com.garrobex.ema.core.admin.consent.banner"),
    CREATE_BUG_REPORT("com.garrobex.ema.platform.createbugreport"),
    /**
     * Mixed-case actions still match any casing of the same text, because fromString ignores case.
     */
    DATA_SAVER_MODE_CHANGED("com.garrobex.ema.core.DATA_SAVER_MODE_CHANGED"),
    DEACTIVATE_SMART_CREDENTIAL("com.garrobex.ema.core.deactivate.smart.credential"),
    DELETE_GEO_LOCATIONS("com.garrobex.ema.core.delete.locations"),
    DELIVER_GD_SDK_INFO("com.garrobex.ema.core.deliver.gd.info"),
    DEVICE_PASSWORD_SUFFICIENT_CHECK("com.garrobex.ema.core.device.password.sufficient.check"),
    DISABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS("com.garrobex.ema.core.disable.google.play.cross.profile.intents"),
    DISABLE_PERSONAL_APPLICATIONS("com.garrobex.ema.core.disable.personal.applications"),
    DISABLE_PERSONAL_CLIENT("com.garrobex.ema.core.disable.personal.client"),
    RECOVERY("com.garrobex.ema.core.recovery"),
    ENABLE_CC_MODE_JOB("com.garrobex.ema.service.core.obrizo.enable"),
    ENABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS("com.garrobex.ema.core.enable.google.play.cross.profile.intents"),
    ENFORCE_PASSWORD("com.garrobex.ema.core.password.enforce"),
    ENFORCE_PERSONAL_INTERNAL_STORAGE_ENCRYPTION("com.garrobex.ema.core.personal.internal.storage.encryption"),
    ENFORCE_PERSONAL_MULTI_FACTOR_AUTHENTICATION("com.garrobex.ema.core.personal.multi.factor.auth.enforce"),
    ENFORCE_PERSONAL_PASSWORD("com.garrobex.ema.core.personal.password.enforce"),
    EXECUTE_BIS_ACTIONS("com.garrobex.ema.core.bis.actions"),
    EXCHANGE_ACCOUNT_ADD_RESULT("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT"),
    FCM_NEW_ASSIGNED("com.google.firebase.NEW_ASSIGNED_APP"),
    FCM_POKE("com.google.firebase.MESSAGING_EVENT"),
    GD_CREDENTIAL_PROFILE_STATE_CHANGE_JOB("com.solmetro.gd.pki.CREDENTIAL_PROFILE_EVENT"),
    GET_DATA_FOR_BB_APPSTORE("com.garrobex.ema.core.get.data.for.bbappstore"),
    GET_GEO_LOCATIONS("com.garrobex.ema.core.get.locations"),
    GET_CERTIFICATE_STATUS("com.garrobex.ema.besservice.certstatus"),
    GET_GOOD_ACTIVATION_CREDENTIALS_FOR_APP("com.garrobex.ema.core.get.good.credentials.for.app"),
    GET_PERSONAL_SERIAL_NUMBER("com.garrobex.ema.core.get.serial.number"),
    GET_PRIVATE_KEY_ALIAS("com.garrobex.ema.core.event.get.private.key.alias"),
    GET_STATE("com.garrobex.ema.core.state.load"),
    GET_SUPPORTED_IT_POLICIES("com.garrobex.ema.core.get.supported.it.policies"),
    GET_WIFI_MAC_ADDRESS("com.garrobex.ema.core.get.wifi_mac_address"),
    GOOGLE_ACCOUNT_RE_AUTH_RESULT("com.garrobex.ema.core.google.account.reauth.result"),
    IMPORT_SMART_CREDENTIAL("com.garrobex.ema.core.import.smart.credential"),
    IMPORT_SMART_CREDENTIAL_CERTS("com.garrobex.ema.core.import.smart.credential.certificates"),
    INITIAL_PHASE_ACTIVATION("com.garrobex.ema.service.core.initial.phase.activation"),
    KNOX_CONTAINER_REMOVED("com.samsung.android.knox.intent.action.CONTAINER_REMOVED"),
    /**
     * Android framework broadcast actions: fromString("android.intent.action.PACKAGE_ADDED")
     * returns PACKAGE_ADDED.
     */
    LOCALE_CHANGED("android.intent.action.LOCALE_CHANGED"),
    LOCATION_PROVIDERS_CHANGED("android.location.PROVIDERS_CHANGED"),
    MANAGED_PROFILE_ADDED("android.intent.action.MANAGED_PROFILE_ADDED"),
    MY_PACKAGE_REPLACED("android.intent.action.MY_PACKAGE_REPLACED"),
    PACKAGE_ADDED("android.intent.action.PACKAGE_ADDED"),
    PACKAGE_REMOVED("android.intent.action.PACKAGE_REMOVED"),
    PACKAGE_REPLACED("android.intent.action.PACKAGE_REPLACED"),
    PERMISSION_GRANTED("com.garrobex.ema.core.permission.granted"),
    PERSONAL_APPLICATIONS_CHANGED("com.garrobex.ema.core.event.personal_apps_changed"),
    /**
     * This action has no package prefix, and matching is still case-insensitive, so
     * "POLLCYCLE.ACTION" also maps to POLLCYCLE.
     */
    POLLCYCLE("pollcycle.action"),
    PREACTIVATION_CHECK("com.garrobex.ema.core.preactivation.check"),
    PREPARE_CSR("com.garrobex.ema.core.prepare.csr"),
    PROFILE_REMOVED("com.garrobex.ema.service.platform.afw.profile.removed"),
    PROFILE_STATE_CHANGED("com.garrobex.ema.service.platform.afw.profile.state_changed"),
    REBOOT("com.garrobex.ema.core.reboot"),
    REBOOT_NOTIFICATION("com.garrobex.ema.core.reboot.notification"),
    REBOOT_SNOOZE("com.garrobex.ema.event.receiver.action.ACTION.REBOOT_SNOOZE"),
    REAPPLY_IT_POLICY("com.garrobex.ema.core.reapply.it.policy"),
    REAPPLY_CERTIFICATE_GRANTS("com.garrobex.ema.core.reapply.certificate.grants"),
    REMOVE_DEVICE_LOGGING_EVENT("com.garrobex.ema.core.remove.device.logging.event"),
    REMOVE_BB2FA_NOTIFICATION("com.garrobex.ema.core.remove.bb2fa.notification"),
    REQUEST_CACHED_LOCATION("com.garrobex.ema.core.request.cached.location"),
    REQUEST_DEVICE_LOCATION("com.garrobex.ema.core.request.device.location"),
    REQUEST_DEVICE_LOGGING_EVENT("com.garrobex.ema.core.request.device.logging.event"),
    REQUEST_GOOD_CREDENTIALS("com.garrobex.ema.core.request.good.credentials"),
    REQUEST_PERSONAL_APP_LIST("com.garrobex.ema.core.request.personal.apps"),
    RESET_PERSONAL_IT_POLICY_VALUES("com.garrobex.ema.service.platform.afw.profile.reset.personal.policy"),
    RESTART_FOR_DYNAMICS_MIGRATION("com.garrobex.ema.core.restart.for.dynamics.migration"),
    RESTORE_PLAY_SERVICES_UPDATES_ON_PERSONAL_SIDE("com.garrobex.ema.core.restore.play.services.updates"),
    RETRIEVE_EVENTS_PHONE("com.garrobex.ema.core.retrieve.events.phone"),
    RETRIEVE_EVENTS_SMS("com.garrobex.ema.core.retrieve.events.sms"),
    RETRIEVE_SECURITY_LOGS("com.garrobex.ema.core.retrieve.security.logs"),
    SCEP_RECONCILIATION("com.garrobex.ema.service.core.scep.reconciliation"),
    SEND_IMMEDIATE_APP_FEEDBACK("com.garrobex.ema.service.core.send.immediate.app.feedback"),
    SET_DEVICE_PASSWORD("com.garrobex.ema.platform.set.device.password"),
    SET_PERSONAL_APPLICATIONS_HIDDEN("com.garrobex.ema.core.set.personal.applications.hidden"),
    SET_PERSONAL_FACTORY_RESET_PROTECTION("com.garrobex.ema.core.set.personal.factory.reset.protection"),
    SET_PERSONAL_IT_POLICY("com.garrobex.ema.service.platform.afw.profile.policy"),
    SET_PERSONAL_RESET_PASSWORD_TOKEN("com.garrobex.ema.platform.reset.password.token.set"),
    SET_PERSONAL_RESTRICTED_APPS("com.garrobex.ema.service.set.personal.restricted.apps"),
    SET_PERSONAL_SR_RESTRICTIONS("com.garrobex.ema.service.platform.afw.srrestrictions"),
    SHOW_PERSONAL_CONFIRM_CREDENTIALS_DIALOG("com.garrobex.ema.platform.show.personal.confirm.credentials.dialog"),
    SHOW_PERSONAL_DEVICE_PASSWORD_COMPLIANCE_NOTIFICATION("com.garrobex.ema.platform.show.personal.device.password.compliance.notification"),
    STORE_APP_FEEDBACK("com.garrobex.ema.service.core.store.app.feedback"),
    USER_APP_REVIEW("com.garrobex.ema.core.app.userreview"),
    SAVE_STATE("com.garrobex.ema.core.state.save"),
    SEND_BUG_REPORT("com.garrobex.eam.core.sendbugreport"),
    SEND_CSR_FOR_PO("com.garrobex.ema.core.send.csr.for.po"),
    SEND_GOOD_DEVICE_ID("com.garrobex.ema.core.send.good.device.id"),
    SET_SCREEN_TIMEOUT_ON_PERSONAL_SIDE("com.garrobex.eam.service.set.personal.screentimeout"),
    SIM_STATE_CHANGED("android.intent.action.SIM_STATE_CHANGED"),
    START_COLLECT_LOCATION("com.garrobex.eam.core.start.collect.location"),
    START_MONITORING_FOR_EVENTS("com.garrobex.ems.core.service.START_MONITORING"),
    START_SERVICE_FOREGROUND("com.garrobex.ems.core.service.START_SERVICE_FOREGROUND"),
    STOP_COLLECT_LOCATION("com.garrobex.eam.core.stop.collect.location"),
    STOP_MONITORING_FOR_EVENTS("com.garrobex.ems.core.service.STOP_MONITORING"),
    STORE_GOOD_CERT_AND_INIT("com.garrobex.ems.core.store.good.cert"),
    /**
     * The constant name and the action differ: fromString("android.intent.action.TIME_SET")
     * returns TIME_CHANGED, while valueOf("TIME_SET") throws because no constant has that name.
     */
    TIME_CHANGED("android.intent.action.TIME_SET"),
    UNMANAGE("com.garrobex.ema.core.unmanage"),
    UPDATE_FOTA_VERSION_RESULT("com.samsung.android.knox.intent.action.UPDATE_FOTA_VERSION_RESULT"),
    UPDATE_GOOD_ACTIVATION_STATE("com.garrobex.ema.core.update.good.state"),
    UPGRADE_KNOX_LICENSES_TO_KPE("com.garrobex.ema.core.upgrade.knox.licenses"),
    USER_PRESENT("android.intent.action.USER_PRESENT"),
    USER_REFRESH("com.garrobex.ema.core.user.refresh"),
    USER_UNMANAGE("com.garrobex.ema.core.user.unmanage"),
    VERIFY_SSAM_URL("com.garrobex.ema.core.verify.ssam.url"),
    VERIFY_CERTIFICATE_PASSWORD("com.garrobex.ema.core.certificate.password.verify"),
    WIPE_DEVICE("com.garrobex.eam.core.wipe.device"),
    /**
     * Fallback returned by fromString for null or unmatched input. It is itself a constant, so
     * values() includes it and any switch over a fromString result can receive it.
     */
    UNKNOWN("");

    /**
     * The action string, fixed at construction and returned by toString().
     */
    private final String jobAction;

    JobAction (String jobAction){
        this.jobAction = jobAction;
    }

    /**
     * Scans all constants on every call, and the first one in declaration order whose action
     * equals the input ignoring case wins. For example, "Android.Intent.Action.USER_PRESENT"
     * returns USER_PRESENT, and "com.example.other" matches nothing and falls through to UNKNOWN.
     */
    public static JobAction fromString(String action) {
        // A null action skips the loop instead of throwing and yields UNKNOWN.
        if(action != null) {
            for (JobAction jobAction : JobAction.values()) {
                // Compares against toString(), that is the action string, not name(), so passing a
                // constant name such as "BOOTUP" matches nothing and returns UNKNOWN.
                if (action.equalsIgnoreCase(jobAction.toString())) {
                    return jobAction;
                }
            }
        }
        return JobAction.UNKNOWN;
    }

    @Override
    public String toString(){
        return jobAction;
    }
}
