/*
 * Maps numeric error codes, whether sent by the server or raised on the device, to enum constants,
 * and turns each constant into a localized message read from Android resources. Callers convert a
 * number with fromServerCode or valueOfInt, which scan every constant and fall back to
 * UNKNOWN_ERROR. A caller may then attach detail text with setErrorValue before calling
 * getErrorMessage, which reads that text for a few codes. Each constant is a single shared
 * instance, so attached text stays with that constant for every later caller until it is set
 * again.
 */
package com.garrobex.emalib.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.brarovia.mobilefusion.client.R;

/**
 * Collates all error codes used in EMA application.
 */
public enum ErrorCode {
    /*
     * GENERAL ERRORS
     */
    NO_ERROR(0),
    /**
     * valueOfInt returns this for any number no constant holds, so the caller loses the original
     * number. Its message is the generic text from resource_edit_6, not the numbered server
     * message.
     */
    UNKNOWN_ERROR(1),
    ERROR_PLAYINTEGRITY_ATTESTATION_NOT_PASSED(4),
    ERROR_SAFETYNET_ATTESTATION_NOT_PASSED(5),
    /**
     * Has no case in getErrorMessage, so its message is the error_server_message format filled
     * with 10.
     */
    ERROR_INVALID_SERVER_RESPONSE(10),

    // Number range 100-199
    ERROR_NULL_PARAMS(101),
    /**
     * Shares one message resource with ERROR_CONTAINER_CREATION (4002).
     */
    ERROR_UNKNOWN(102),

    // Number range 200-299
    ERROR_INVALID_LICENSE(201),
    /**
     * The license codes 201 to 205 have no case in getErrorMessage, so each gets the numbered
     * default message.
     */
    ERROR_NO_MORE_REGISTRATION(202),
    ERROR_LICENSE_TERMINATED(203),
    ERROR_INVALID_PACKAGE_NAME(204),
    ERROR_NOT_CURRENT_DATE(205),

    // Number range 300-399
    ERROR_INTERNAL(301),

    // Number range 400-499
    ERROR_INTERNAL_SERVER(401),

    // Number range 500-699;
    ERROR_NETWORK_DISCONNECTED(501),
    ERROR_NETWORK_GENERAL(502),
    /**
     * Has no case in getErrorMessage and falls to the numbered default message.
     */
    ERROR_USER_DISAGREES_LICENSE_AGREEMENT(601),

    //Number range 700-799 of license errors with server
    ERROR_LICENSE_DEACTIVATED(700),
    /**
     * Codes 700 to 703 likewise fall to the numbered default message.
     */
    ERROR_LICENSE_EXPIRED(701),
    ERROR_LICENSE_QUANTITY_EXHAUSTED(702),
    ERROR_LICENSE_ACTIVATION_NOT_FOUND(703),

    /**
     * The only constant whose message appends its own number to the text.
     */
    ERROR_APPLYING_CONFIG(901),

    //Number range 901-999
    UNMANAGE_ERROR(987),
    UNMANAGE_ERROR_WORK_PERIMETER_GONE(988),

    /**
     * With UNKNOWN_ERROR, one of nine constants that share the generic message resource_edit_6
     * with no number added.
     */
    ERROR_UNEXPECTED_INTERNAL(1001),

    // Enrollment errors
    ERROR_BAD_USERNAME_OR_PASSWORD(1007),

    // The authenticated user does not have permission to issue the requested operation
    ERROR_ENROL_ACTIVATE_UNAUTHORIZED(1011),

    // User not found
    ERROR_USER_NOT_FOUND(1013),

    // There was a problem with certificate enrollment
    ERROR_ENROLL_CERTIFICATE(1014),

    // Hardware: the hardware is not allowed (whitelist) /black list
    ERROR_FORBIDDEN_HARDWARE_VENDOR(1018),
    ERROR_FORBIDDEN_HARDWARE_MODEL(1019),

    // The Operating System family is not allowed for the related activation type
    ERROR_RESTRICTED_OS_FAMILY(1021),

    // The Operating System is not allowed
    ERROR_RESTRICTED_OS(1022),

    // The user has exceed the maximum number of allowed active devices
    ERROR_ACTIVATE_TOO_MANY_DEVICES(1023),

    // The server limits the maximum number of consecutive failed activation attempts
    ERROR_ACTIVATE_TOO_MANY_ATTEMPTS(1024),

    // The user needs to enter an activation password
    ERROR_NO_ACTIVATION_PASSWORD(1025),

    // The specified activation type is not supported
    ERROR_INVALID_ACTIVATION_TYPE(1026),

    // The activation type has been rejected
    ERROR_ACTIVATION_TYPE_REJECTED(1027),

    // The mobile device runs a modified OS
    ERROR_COMPLIANCE_JAIL_BROKEN(1029),

    // The mobile device runs an unsupported OS
    ERROR_COMPLIANCE_OS_VERSION(1030),

    // The hardware version is not supported
    ERROR_COMPLIANCE_HARDWARE_VERSION(1031),

    // The Security Patch version is not supported
    ERROR_COMPLIANCE_SECURITY_PATCH(1032),

    // The application could not meet the NIAP requirements
    ERROR_NIAP_INCAPABLE(1033),

    // User’s password expired
    ERROR_ENROLL_PASSWORD_EXPIRED(1038),

    // Gmail domain user not found
    ERROR_ENROLL_GOOGLE_DOMAIN_USER_NOT_FOUND(1039),

    // Device not whitelisted
    ERROR_ENROL_DEVICE_NOT_WHITELISTED(1040),

    // The server limits the member of different Android devices per user. The user exceeded the number of K devices.
    ERROR_GOOGLE_ACTIVATE_TOO_MANY_DEVICES(1041),

    // The user belongs to a group which does not have required licenses.
    UNMANAGE_ERROR_LICENSE(2009),

    // Errors involved with the FCM registration processing
    ERROR_FCM_REGISTRATION_FAILURE(2011),

    // Error related to IT Command actions
    ERROR_IT_COMMAND_FAILS(3001),
    ERROR_IT_COMMAND_NOT_SUPPORTED(3002),
    ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME(3006),
    /**
     * Has no case in getErrorMessage, so the default message shows 3012.
     */
    ERROR_SERVER_INVALID_DATA(3012),

    ERROR_POLICY_INTERNAL_STORAGE_ENCRYPTION(3013),
    ERROR_ACTIVATION_DEVICE_ADMIN(3015),
    ERROR_POLICY_EXTERNAL_STORAGE_ENCRYPTION(3016),
    ERROR_POLICY_TOTAL_STORAGE_ENCRYPTION(3017),
    /**
     * Declared after 3017 even though its number is 3014. Lookup compares numbers, not declaration
     * order, so the order has no effect as long as no two constants share a number.
     */
    ERROR_DEVICE_ADMIN_ACTIVATION_ERROR(3014),

    // Knox Error Number range 4001-4999
    ERROR_KNOX_LICENSE_ERROR(4001),
    ERROR_CONTAINER_CREATION(4002),
    ERROR_CONTAINER_REMOVAL(4003),
    /**
     * The only code whose message changes depending on whether detail text was attached; see its
     * case in getErrorMessage.
     */
    ERROR_IT_POLICY(4010),
    ERROR_KNOX_MDM_IT_POLICY(4011),
    ERROR_KNOX_WORKSPACE_IT_POLICY(4012),
    ERROR_KNOX_KIOSK_MODE(4013),
    ERROR_CERTIFICATE(4014),
    ERROR_CERT_STORE_NOT_READY(4015),
    ERROR_ACTIVATION(4016),
    ERROR_ACTIVATION_AFW(4017),
    ERROR_SCEP_CONFIGURATION(4018),
    ERROR_SEND_DEVICE_INFO(4019),
    ERROR_COMMAND_PROCESSING(4020),
    ERROR_INITIALIZATION(4021),
    ERROR_CERTIFICATE_NOT_SUPPORTED(4023),
    ERROR_HTTP_TRANSPORT(4024),
    ERROR_MDM_ERROR(4025),
    ERROR_CERT_GET_PWD_TIMEOUT(4026),
    ERROR_ATTESTATION_DEVICE_NOT_SUPPORTED(4027),
    ERROR_ATTESTATION_INVALID_NONCE(4028),
    ERROR_ATTESTATION_MDM_PERMISSION(4029),
    ERROR_ATTESTATION_TIMA_INTERNAL(4030),
    ERROR_ATTESTATION_UNKNOWN(4031),
    ERROR_ACTIVATION_NO_WORKSPACE_PASSWORD(4032),
    ERROR_CC_MODE_ENABLING_FAILURE(4033),
    ERROR_CC_MODE_DISABLED(4034),

    // The server is running too old version
    ERROR_SERVER_IS_TOO_OLD(4035),

    // VPN Error Number range 5000-5999
    ERROR_CONFIG_VPN(5000),

    /**
     * Maps to the play_store_not_installed message, while 5014 maps to a separate Play Store
     * message.
     */
    ERROR_GOOGLE_PLAY_STORE_OUTDATED(5010),

    /**
     * Has no case in getErrorMessage and gets the numbered default message.
     */
    ERROR_PRIVATE_DATA(5011),

    ERROR_GOOGLE_PLAY_SERVICES_OUTDATED(5012),

    // Google Work Account Authenticator Timeout
    ERROR_GOOGLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT(5013),

    ERROR_GOOGLE_PLAY_STORE_OUTDATED_AFW_WSO(5014),

    ERROR_WORKSPACE_NOT_CREATED(5015),

    /*
     * CLIENT ERRORS (range 10000 and over)
     * please clearly define the give error number.
     */
    ERROR_SEND_ENROLLMENT_STATUS(10001),
    ERROR_KNOX_CONTAINER_CREATION_FAILED_CONTAINER_EXIST(10003),
    ERROR_APPLICATION(10004),
    ERROR_APPLICATION_CANT_INSTALL(10005),

    ERROR_CONTAINER_CREATION_KNOX(10006),
    /**
     * Only the Knox variant (10006) has its own message; this code and 10008 fall to the numbered
     * default.
     */
    ERROR_CONTAINER_CREATION_AFW(10007),
    ERROR_CONTAINER_CREATION_AFW_NON_NATIVE(10008),
    ERROR_USER_DECLINED_PERMISSION(10009),
    ERROR_APPLICATION_CANT_FIND(10010),
    ERROR_CLIENT_UPGRADE(10011),

    //Account Failure for AFW
    ERROR_AFW_ACCOUNT_FAILURE(10100),
    /**
     * 10101 and 10102 have no case, so they show the numbered default message; 10103 has its own
     * text.
     */
    ERROR_AFW_ENROLLMENT_TOKEN_EMPTY(10101),
    ERROR_AFW_ENROLLMENT_COMPLIANCE_OS_VERSION_INTERNAL(10102),
    ERROR_AFW_DEVICE_OWNER_CREATION(10103),

    //Account Failure for KNOX
    ERROR_KNOX_ACCOUNT_FAILURE(10110),

    ERROR_INVALID_PASSWORD(10200),
    ERROR_INVALID_URL(10201),
    ERROR_INVALID_PARAMETERS(10300),

    ERROR_SMART_CREDENTIAL_IMPORT(10401),

    ERROR_BB2FA_PRE_AUTH_FAILED(10500),
    ERROR_BB2FA_PRE_AUTH_INVALID_VALUE(10501),
    /**
     * Its message formats the attached error value into the text, so that value should be set
     * before the message is requested; 10503 works the same way.
     */
    ERROR_BB2FA_PRE_AUTH_MAXIMUM(10502),
    ERROR_BB2FA_PRE_AUTH_MINIMUM(10503),
    ERROR_BB2FA_NOT_ASSIGNED(10504),

    ERROR_ACTIVE_SYNC_DATA(10510),

    ERROR_SEND_BUG_REPORT(10600),
    /**
     * 10601, 10602 and 10604 fall to the numbered default, while 10600 and 10603 have their own
     * messages.
     */
    ERROR_APPLY_SR_RESTRICTION_CONFIG(10601),
    ERROR_PERSONAL_SIDE_ACTION(10602),
    ERROR_QR_CODE_INVALID_DATA(10603),
    ERROR_UEM_SERVICE_ACTION(10604),

    ERROR_DO_EVENT_PROCESSING(10700),

    ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_UEM(10801),  // knox license activation failing from UEM side
    ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX(10802), // knox license activation failing from Knox side
    /**
     * Neither deactivation code has a case in getErrorMessage, so both get the numbered default
     * message and ignore any attached error value.
     */
    ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_UEM(10803),  // knox license deactivation failing from UEM side
    ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_KNOX(10804), // knox license deactivation failing from Knox side
    /**
     * The semicolon closes the constant list. A new code goes above it with a number no other
     * constant uses, because valueOfInt returns the first match.
     */
    ERROR_GOOD_ACTIVATION_FAILURE(10901);

    /**
     * Numeric code fixed at construction; valueOfInt and the default message both read it through
     * getValue.
     */
    private final int errorCode;
    /**
     * Optional detail text, null until setErrorValue is called. It is the only state that changes,
     * and it is shared by everyone who holds the same constant.
     */
    private String errorValue;

    ErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Maps a server error code to its ErrorCode.
     *
     * @param errorCode numeric code sent by the server
     * @return the matching ErrorCode, or UNKNOWN_ERROR if none matches
     */
    public static ErrorCode fromServerCode(int errorCode) {
        // Delegates to valueOfInt, so server numbers and client-side numbers share one lookup
        // space. For example, 1023 yields ERROR_ACTIVATE_TOO_MANY_DEVICES and 9999 yields
        // UNKNOWN_ERROR.
        ErrorCode retCode = valueOfInt(errorCode);
        return retCode;
    }

    /**
     * Looks up the ErrorCode with the given numeric value.
     *
     * @param value numeric error code
     * @return the matching ErrorCode, or UNKNOWN_ERROR if none matches
     */
    public static ErrorCode valueOfInt(int value) {
        // Each call scans a fresh array of all constants, and the first constant whose number
        // equals the argument wins. For example, 0 returns NO_ERROR and -1 returns UNKNOWN_ERROR.
        for (ErrorCode errorCode : values()) {
            if (errorCode.getValue() == value) {
                return errorCode;
            }
        }
        return ErrorCode.UNKNOWN_ERROR;
    }

    /**
     * Get the error message
     *
     * @param resources resources used to load the localized message
     * @return the localized error message
     */
    public String getErrorMessage(Resources resources) {
        String errorMessage;
        // Picks a string resource for each constant; several constants share one case, and any
        // constant without a case falls to the numbered default at the end.
        switch (this) {
            case ERROR_UNKNOWN: //102
            case ERROR_CONTAINER_CREATION: //4002
                errorMessage = resources.getString(R.string.resource_edit_2);
                break;
            case ERROR_PLAYINTEGRITY_ATTESTATION_NOT_PASSED: //4
                errorMessage = resources.getString(R.string.play_integrity_not_verified);
                break;
            case ERROR_SAFETYNET_ATTESTATION_NOT_PASSED: //5
                errorMessage = resources.getString(R.string.safety_net_not_verified);
                break;
            case ERROR_ENROL_ACTIVATE_UNAUTHORIZED: //1011
                errorMessage = resources.getString(R.string.resource_edit_3);
                break;
            case ERROR_USER_NOT_FOUND: //1013
            case ERROR_BAD_USERNAME_OR_PASSWORD: //1007
                // Unknown user and wrong password share one message, so the text does not tell
                // which of the two the server sent.
                errorMessage = resources.getString(R.string.resource_edit_4);
                break;
            case ERROR_NO_ACTIVATION_PASSWORD: //1025
                errorMessage = resources.getString(R.string.error_server_1025);
                break;
            case ERROR_INVALID_ACTIVATION_TYPE: //1026
                errorMessage = resources.getString(R.string.error_server_1026);
                break;
            case ERROR_ACTIVATION_TYPE_REJECTED: //1027
                errorMessage = resources.getString(R.string.error_server_1027);
                break;
            case ERROR_COMPLIANCE_JAIL_BROKEN: //1029
                errorMessage = resources.getString(R.string.error_server_1029);
                break;
            case ERROR_FORBIDDEN_HARDWARE_VENDOR: //1018
                errorMessage = resources.getString(R.string.error_server_1018);
                break;
            case ERROR_FORBIDDEN_HARDWARE_MODEL: //1019
                errorMessage = resources.getString(R.string.error_server_1019);
                break;
            case ERROR_RESTRICTED_OS_FAMILY: //1021
                errorMessage = resources.getString(R.string.error_server_1021);
                break;
            case ERROR_RESTRICTED_OS: //1022
                errorMessage = resources.getString(R.string.error_server_1022);
                break;
            case ERROR_ACTIVATE_TOO_MANY_DEVICES: //1023
                errorMessage = resources.getString(R.string.error_server_1023);
                break;
            case ERROR_ACTIVATE_TOO_MANY_ATTEMPTS: //1024
                errorMessage = resources.getString(R.string.error_server_1024);
                break;
            case ERROR_COMPLIANCE_OS_VERSION: //1030
                errorMessage = resources.getString(R.string.error_server_1030);
                break;
            case ERROR_COMPLIANCE_HARDWARE_VERSION: //1031
                errorMessage = resources.getString(R.string.error_server_1031);
                break;
            case ERROR_COMPLIANCE_SECURITY_PATCH: //1032
                errorMessage = resources.getString(R.string.error_server_1032);
                break;
            case ERROR_NIAP_INCAPABLE: //1033
                errorMessage = resources.getString(R.string.error_server_1033);
                break;
            case ERROR_ENROLL_PASSWORD_EXPIRED: //1038
                errorMessage = resources.getString(R.string.error_server_1038);
                break;
            case UNMANAGE_ERROR_LICENSE: //2009
                errorMessage = resources.getString(R.string.error_server_2009);
                break;
            // Activation failure and failure to send device information share one message.
            case ERROR_ACTIVATION: //4016
            case ERROR_SEND_DEVICE_INFO: //4019
                errorMessage = resources.getString(R.string.activation_failure);
                break;
            case ERROR_DEVICE_ADMIN_ACTIVATION_ERROR: //3014
                errorMessage = resources.getString(R.string.error_can_not_register_admin_dpc);
                break;
            case ERROR_FCM_REGISTRATION_FAILURE: // 2011
                errorMessage = resources.getString(R.string.fcm_registration_failure);
                break;
            case ERROR_AFW_ACCOUNT_FAILURE: // 10100
            case ERROR_KNOX_ACCOUNT_FAILURE: // 10110
                // AFW and Knox account failures share the same Google account message.
                errorMessage = resources.getString(R.string.google_account_failure_message);
                break;
            case ERROR_ENROLL_GOOGLE_DOMAIN_USER_NOT_FOUND: // 1039
                errorMessage = resources.getString(R.string.resource_edit_1);
                break;
            case ERROR_ENROL_DEVICE_NOT_WHITELISTED: // 1040
                errorMessage = resources.getString(R.string.resource_error_1040);
                break;
            case ERROR_GOOGLE_ACTIVATE_TOO_MANY_DEVICES: // 1041
                errorMessage = resources.getString(R.string.resource_error_1041);
                break;
            case ERROR_GOOGLE_PLAY_SERVICES_OUTDATED:
                errorMessage = resources.getString(R.string.resource_edit_5);
                break;
            case ERROR_APPLICATION_CANT_INSTALL: //10005
                errorMessage = resources.getString(R.string.error_app_install);
                break;
            case ERROR_APPLICATION_CANT_FIND: //10010
                errorMessage = resources.getString(R.string.error_app_not_found);
                break;
            case ERROR_NETWORK_DISCONNECTED: //501
                errorMessage = resources.getString(R.string.no_network_information_available);
                break;
            case ERROR_USER_DECLINED_PERMISSION: //10009
                errorMessage = resources.getString(R.string.request_permissions);
                break;
            case ERROR_UNEXPECTED_INTERNAL: //1001
            case ERROR_APPLICATION: //10004
            case ERROR_CERTIFICATE: //4014
            case ERROR_CERTIFICATE_NOT_SUPPORTED: //4023
            case ERROR_CONTAINER_REMOVAL: //4003
            case ERROR_HTTP_TRANSPORT: //4024
            case ERROR_INITIALIZATION: //4021
            case ERROR_KNOX_KIOSK_MODE: //4013
            case UNKNOWN_ERROR://1
                errorMessage = resources.getString(R.string.resource_edit_6);
                break;
            case ERROR_APPLYING_CONFIG: //901
                // getValue() supplies 901, which is joined after the generic text as ": (901)"
                // without going through a format string.
                errorMessage = resources.getString(R.string.resource_edit_6) + ": (" + getValue() + ")";
                break;
            case ERROR_KNOX_CONTAINER_CREATION_FAILED_CONTAINER_EXIST: //10003
                errorMessage = resources.getString(R.string.activation_failure_knox_container_creation_failed);
                break;
            case ERROR_IT_COMMAND_FAILS: //3001
                errorMessage = resources.getString(R.string.error_command_failed);
                break;
            case ERROR_IT_COMMAND_NOT_SUPPORTED: //3002
                errorMessage = resources.getString(R.string.error_command_not_supported);
                break;
            case ERROR_ENROLL_CERTIFICATE: //1014
            case ERROR_SCEP_CONFIGURATION: //4018
                // Certificate enrollment and SCEP configuration failures share the certificate
                // message.
                errorMessage = resources.getString(R.string.error_certificate);
                break;
            case ERROR_CONFIG_VPN: //5000
                errorMessage = resources.getString(R.string.error_vpn);
                break;
            case ERROR_POLICY_INTERNAL_STORAGE_ENCRYPTION: //3013
                errorMessage = resources.getString(R.string.error_access_local_storage);
                break;
            case ERROR_ACTIVATION_DEVICE_ADMIN: //3015
                errorMessage = resources.getString(R.string.error_obtain_admin);
                break;
            case ERROR_POLICY_EXTERNAL_STORAGE_ENCRYPTION: //3016
                errorMessage = resources.getString(R.string.error_access_external_storage);
                break;
            case ERROR_POLICY_TOTAL_STORAGE_ENCRYPTION: //3017
                errorMessage = resources.getString(R.string.error_access_storage_profile_owner);
                break;
            case ERROR_CONTAINER_CREATION_KNOX: //10006
                errorMessage = resources.getString(R.string.error_create_container);
                break;
            case ERROR_IT_POLICY: //4010
                // TextUtils.isEmpty treats both null and the empty string as absent, so either one
                // gives the plain policy message; any other value is formatted into the property
                // variant.
                if (TextUtils.isEmpty(errorValue)) {
                    errorMessage = resources.getString(R.string.error_policy_setting);
                } else {
                    errorMessage = String.format(resources.getString(R.string.error_policy_setting_property), errorValue);
                }
                break;
            case ERROR_GOOD_ACTIVATION_FAILURE: //10901
                errorMessage = resources.getString(R.string.resource_error_1007);
                break;
            case ERROR_GOOGLE_PLAY_STORE_OUTDATED:
                errorMessage = resources.getString(R.string.play_store_not_installed);
                break;
            case ERROR_GOOGLE_PLAY_STORE_OUTDATED_AFW_WSO:
                errorMessage = resources.getString(R.string.error_google_market);
                break;
            case ERROR_WORKSPACE_NOT_CREATED: //5015
                errorMessage = resources.getString(R.string.activation_failure_container_not_created);
                break;
            case ERROR_GOOGLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT: //5013
                errorMessage = resources.getString(R.string.google_account_timeout);
                break;
            case ERROR_NETWORK_GENERAL: //502
                errorMessage = resources.getString(R.string.network_error);
                break;
            case ERROR_AFW_DEVICE_OWNER_CREATION: //10103
                errorMessage = resources.getString(R.string.resource_edit_7);
                break;
            case ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_UEM: //10801
                errorMessage = resources.getString(R.string.resource_edit_9);
                break;
            case ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX: //10802
                // Passes errorValue to the resource's format arguments as it stands, with no empty
                // check, so the detail should be set before this call.
                errorMessage = resources.getString(R.string.resource_edit_10, errorValue);
                break;
            case ERROR_ACTIVATION_NO_WORKSPACE_PASSWORD: //4032
                errorMessage = resources.getString(R.string.confirm_password_match);
                break;
            case ERROR_INVALID_PASSWORD: //10200
                errorMessage = resources.getString(R.string.invalid_password_message);
                break;
            case ERROR_INVALID_URL: //10201
                errorMessage = resources.getString(R.string.invalid_url_message);
                break;
            case ERROR_BB2FA_PRE_AUTH_FAILED: // 10500
                errorMessage = resources.getString(R.string.error_bb2fa_preauth_failed);
                break;
            case ERROR_BB2FA_PRE_AUTH_INVALID_VALUE: // 10501
                errorMessage = resources.getString(R.string.error_bb2fa_invalid_value);
                break;
            case ERROR_BB2FA_PRE_AUTH_MAXIMUM: //10502
                // The attached value, whatever it currently holds, is the only format argument for
                // the maximum text; the minimum case below uses it the same way.
                errorMessage = String.format(resources.getString(R.string.error_bb2fa_exceeding_maximum), errorValue);
                break;
            case ERROR_BB2FA_PRE_AUTH_MINIMUM: //10503
                errorMessage = String.format(resources.getString(R.string.error_bb2fa_exceeding_minimum), errorValue);
                break;
            case ERROR_BB2FA_NOT_ASSIGNED: // 10504
                errorMessage = resources.getString(R.string.error_bb2fa_not_assigned);
                break;
            case ERROR_SEND_BUG_REPORT: //10600
                errorMessage = resources.getString(R.string.error_server_10600);
                break;
            case ERROR_ACTIVE_SYNC_DATA: //10510
                errorMessage = resources.getString(R.string.activation_failure_activesync_setup_error);
                break;
            case ERROR_QR_CODE_INVALID_DATA: //10603
                errorMessage = resources.getString(R.string.activation_failure_qr_set_qr_code_wrong_data);
                break;
            case ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME: //3006
                // Uses the same activation_failure text as 4016 and 4019, through a separate case.
                errorMessage = resources.getString(R.string.activation_failure);
                break;
            case ERROR_CC_MODE_ENABLING_FAILURE://4033
                errorMessage = resources.getString(R.string.error_cc_mode_not_enabled);
                break;
            case ERROR_CC_MODE_DISABLED: //4034
                errorMessage = resources.getString(R.string.error_server_4034);
                break;
            case ERROR_SERVER_IS_TOO_OLD: //4035
                errorMessage = resources.getString(R.string.error_server_4035);
                break;
            default:
                // Any constant without a case gets error_server_message formatted with its number.
                // For example, ERROR_INVALID_LICENSE gives that text with 201, and NO_ERROR gives
                // it with 0.
                errorMessage = String.format(resources.getString(R.string.error_server_message), this.getValue());
                break;
        }
        return errorMessage;
    }

    /**
     * Get the error value attached to the error code
     *
     * @return the attached error value, may be null
     */
    public String getErrorValue() {
        // Returns the value last set on this constant by any caller, or null if none was ever set.
        return errorValue;
    }

    public int getValue() {
        return errorCode;
    }

    public void setErrorValue(String errorValue) {
        // Overwrites the detail for this constant everywhere it is used. Only the 4010, 10502,
        // 10503 and 10802 messages read it; all other messages ignore it.
        this.errorValue = errorValue;
    }
}
