package auth;

/**
 * This class is used to encapsulate the flags which indicate the status
 * of the Intune and MSAL initialization.
 */
public enum AuthInitStatus
{
    /**
     * Flag indicating that Intune has not been initialized.
     */
    INTUNE_NOT_INITIALISED,

    /**
     * Flag indicating that Intune is already being initialized.
     */
    INTUNE_ALREADY_INITIALISING,

    /**
     * Flag indicating that the app does not have an Intune entitlement.
     */
    INTUNE_NOT_ENTITLED,

    /**
     * Flag indicating that the Intune Conditional Access feature has been disabled.
     */
    INTUNE_CONDITIONAL_ACCESS_FEATURE_DISABLED,

    /**
     * Flag indicating that the MSAL client ID is not available.
     */
    MSAL_CLIENT_ID_NOT_AVAILABLE,

    /**
     * Flag indicating that MSAL is already in progress.
     */
    MSAL_ALREADY_IN_PROGRESS,

    /**
     * Flag indicating that MSAL has failed.
     */
    MSAL_FAILED,

    /**
     * Flag indicating that the MSAL failed due to cancellation.
     */
    MSAL_CANCELLED,

    /**
     * Flag indicating that the device ID retrieved from MSAL is empty.
     */
    MSAL_DEVICE_ID_EMPTY,

    /**
     * Flag indicating that the device ID has not been posted.
     */
    MSAL_DEVICE_ID_NOT_POSTED,

    /**
     * Flag indicating that the device ID has been posted successfully.
     */
    MSAL_DEVICE_ID_POSTED
}
