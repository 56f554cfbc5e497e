package com.garrobex.intunedeviceinfolib

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.garrobex.intunedeviceinfolib.callbacks.GetEASIDCallback
import com.garrobex.intunedeviceinfolib.callbacks.RequestForUIContextCallback
import com.garrobex.intunedeviceinfolib.configuration.ConfigDataParser
import com.garrobex.intunedeviceinfolib.utility.AppIdentifier
import com.garrobex.intunedeviceinfolib.utility.DeviceInfoEntitlementManager
import com.garrobex.intunedeviceinfolib.utility.DeviceInfoHelper
import com.garrobex.intunedeviceinfolib.utility.info
import com.garrobex.intunedeviceinfolib.utility.warn
import auth.AuthInitStatus as InitResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * DeviceInfoManager handles major logic for device condition check as well as initialization
 * This is singleton object, always expected to create DeviceInfoManager instance from
 * getInstance() method
 */
class DeviceInfoManager private constructor() {

    // Properties:
    private var onCompleted: (InitResult) -> Unit = {}
    /**
     * Read without a lock by concurrent callers. It is set before the entitlement check starts and
     * cleared on every path that ends the configuration fetch.
     */
    @Volatile
    var mIsGetConfigAPIExecuting = false
    private var mDeviceInfoHelper = DeviceInfoHelper()
    private var getEASIDCallback: GetEASIDCallback? = null
    private var appIdentifier: AppIdentifier? = null
    private var mEasId: String? = null
    private var mMsalClientId: String? = null
    private var isDeviceInfoAvailable: Boolean = false
    private var uiContext: Context? = null
    private var mIsEntitled = false
    private var mIsConditionalAccessFeatureEnabled = false

    init {
        // Runs once per process because the constructor is only reached through getInstance().
        mDeviceInfoHelper.initLogging()
    }

    companion object {
        @Volatile
        private var instance: DeviceInfoManager? = null

        /**
         * Returns the singleton instance of this class.
         *
         * @return the [DeviceInfoManager]
         */
        fun getInstance(): DeviceInfoManager = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both passed the outer
            // check from each creating an instance.
            if (instance == null) instance = DeviceInfoManager()
            instance!!
        }
    }

    /**
     * Entry point of the device condition check process through Intune's MAM API's.
     * This method checks device's current condition and complies it with [appIdentifier].
     * Possible outcomes for this API are managed in [InitResult]
     *
     * @param appID: Application identifier
     * @param uiContext: Context object to launch MSAL UI to enter credentials
     * @param onCompleted: Callback which will be called after process completion
     * @param getEASIDCallback: Callback to be given by customer application to get the easId
     * @param requestForUIContextCallback: Callback to be given by customer application to request for UI context
     */
    fun initializeWithAppIdentifier(
        appID: AppIdentifier,
        uiContext: Context,
        onCompleted: (InitResult) -> Unit,
        getEASIDCallback: GetEASIDCallback,
        requestForUIContextCallback: RequestForUIContextCallback
    ) {
        // Rejected calls return before the fields below are overwritten, so an in-flight run keeps
        // its own callbacks and context.
        if (mIsGetConfigAPIExecuting) {
            warn("Intune Library is already initialising.")
            onCompleted(InitResult.INTUNE_ALREADY_INITIALISING); return
        }

        //If MSAL is in progress don't let flow proceed further.
        if (MSALHelpScreen.isRunning() || ConfigDataParser.getInstance().mIsMSALRegistrationProcessExecuting) {
            warn("MSAL registration is already in progress.")
            onCompleted(InitResult.MSAL_ALREADY_IN_PROGRESS); return
        }

        info("initializeWithAppIdentifier:")
        this.onCompleted = onCompleted
        this.getEASIDCallback = getEASIDCallback
        this.uiContext = uiContext
        this.appIdentifier = appID
        mDeviceInfoHelper.registerStateListener()
        // Set before the asynchronous entitlement check so that a second call made while the check
        // is pending is rejected.
        mIsGetConfigAPIExecuting = true

        DeviceInfoEntitlementManager.INSTANCE.checkEntitlement {
            mIsEntitled = it

            mDeviceInfoHelper.setEntitled(mIsEntitled)
            if (mIsEntitled) {
                DeviceInfoEntitlementManager.INSTANCE.loadServers()

                // Proceed only when the entitled server has a URL assigned
                val server = IDIServiceProvider.INSTANCE.getServiceCommunicationManager().getServerManager().getNextServer()

                // isEmpty is true for a null server, a null url and an empty url alike.
                if (!TextUtils.isEmpty(server?.url)) {
                    // Entitled, proceed with configuration
                    CoroutineScope(Dispatchers.Main).launch {
                        fetchIntuneConfiguration()
                    }
                    // Leaves the flag set. fetchIntuneConfiguration clears it once the device data
                    // has arrived.
                    return@checkEntitlement
                } else {
                    info("Server not assigned to the entitlement")
                }
            }

            // Reached when the app is not entitled or no server URL is assigned. Both cases report
            // INTUNE_NOT_ENTITLED.
            mIsGetConfigAPIExecuting = false
            onCompleted(InitResult.INTUNE_NOT_ENTITLED)
        }
    }

    /**
     * internal method to perform the flow of device analysis and MSAL configuration process
     */
    private suspend fun fetchIntuneConfiguration() {
        info("fetchIntuneConfiguration: ")
        val deviceData = CoroutineScope(Dispatchers.Main).async {
            suspendCoroutineUninterceptedOrReturn { mDeviceInfoHelper.getDeviceData(it) }
        }.await()
        // Cleared before the MSAL steps. From here on, re-entry is blocked only by the MSAL
        // in-progress check.
        mIsGetConfigAPIExecuting = false

        // A status code of 100 means the conditional access feature is disabled, so return to
        // client without registering.
        if (deviceData.statusCode == 100) {
            // showHelpScreen reads this flag later, so a disabled feature also rejects the help
            // screen.
            mIsConditionalAccessFeatureEnabled = false
            info("fetchIntuneConfiguration: status code is ${deviceData.statusCode}, so not proceeding.")
            onCompleted(InitResult.INTUNE_CONDITIONAL_ACCESS_FEATURE_DISABLED)
            return
        }
        mIsConditionalAccessFeatureEnabled = true
        // Stored before the client id is checked, so it is kept even when the result is
        // MSAL_CLIENT_ID_NOT_AVAILABLE.
        ConfigDataParser.getInstance().setRegisteredDeviceId(deviceData.registeredDeviceId)
        mMsalClientId = deviceData.msalClientId

        info("Obtained MSAL Client ID: $mMsalClientId")

        // Stop proceeding further if msal client id is empty
        if (TextUtils.isEmpty(mMsalClientId)) {
            // return to client with error
            info("fetchIntuneConfiguration: msalClientId is empty not proceeding further")
            onCompleted(InitResult.MSAL_CLIENT_ID_NOT_AVAILABLE)
        } else {
            // Ask the client app for the easId
            getEASIDCallback?.requestEasId(object :
                GetEASIDCallback.EASIDReceivedCallback {
                override fun onEasIdReceived(easId: String?) {
                    // May be null. It is kept so that showHelpScreen can pass the same value
                    // later.
                    mEasId = easId
                    val configParser = ConfigDataParser.getInstance()
                    // ConfigDataParser reports the final result of registration through this
                    // callback.
                    configParser.setOnCompleted(onCompleted)

                    info("fetchIntuneConfiguration: easID received")
                    // If the help screen is already visible, register directly instead of starting
                    // a second copy of the activity. Pass false here, where showHelpScreen passes
                    // true.
                    if (mDeviceInfoHelper.isHelpScreenShown()) {
                        info("MSAL Help screen is already shown")
                        configParser.register(false, easId, mMsalClientId!!, uiContext)
                    } else {
                        // Trigger MSAL Help screen
                        val intent = Intent(uiContext, MSALHelpScreen::class.java)
                        // False marks this launch as coming from initialization. showHelpScreen
                        // sets true.
                        intent.putExtra(MSALHelpScreen.getForcedAuthExtraKey(), false)
                        // Pass essential data required for MSAL to work
                        intent.putExtra(MSALHelpScreen.getEasIdExtraKey(), easId)
                        intent.putExtra(MSALHelpScreen.getAppNameExtraKey(), appIdentifier?.appName)
                        intent.putExtra(MSALHelpScreen.getMsalClientIdExtraKey(), mMsalClientId!!)
                        uiContext?.startActivity(intent)
                    }
                }
            })
        }
    }

    /**
     * Tells if Intune Service is available or not
     *
     * @return true if Intune Service is available otherwise false
     */
    fun isDeviceInfoAvailable() = mDeviceInfoHelper.isEntitled()

    /**
     * Display MSAL user login screen
     *
     * @param onCompleted: Callback which will be called after process completion
     */
    fun showHelpScreen(onCompleted: (InitResult) -> Unit) {
        // Each check relies on state set by initializeWithAppIdentifier. Before any run, the first
        // check fails.
        if (!mIsConditionalAccessFeatureEnabled) {
            warn("Intune conditional access feature is not enabled.")
            onCompleted(InitResult.INTUNE_CONDITIONAL_ACCESS_FEATURE_DISABLED)
        } else if (!mIsEntitled) {
            warn("Server not assigned to the entitlement.")
            onCompleted(InitResult.INTUNE_NOT_ENTITLED)
        } else if (TextUtils.isEmpty(mMsalClientId)) {
            warn("MSAL client id is not fetched yet.")
            onCompleted(InitResult.MSAL_CLIENT_ID_NOT_AVAILABLE)
        } else {

            val configDataParser = ConfigDataParser.getInstance()
            // If MSAL is in progress don't let flow proceed further.
            if (MSALHelpScreen.isRunning() || configDataParser.mIsMSALRegistrationProcessExecuting) {
                warn("MSAL registration is already in progress.")
                onCompleted(InitResult.MSAL_ALREADY_IN_PROGRESS)
            } else {
                // Setting callback to corresponding ConfigDataParser
                configDataParser.setOnCompleted(onCompleted)

                // If MSAL Help screen is already shown, we shouldn't show it again.
                // Otherwise we may see 2 activities
                if (mDeviceInfoHelper.isHelpScreenShown()) {
                    // Activity is already visible, no need to launch once again
                    info("MSAL help screen is already shown")
                    ConfigDataParser.getInstance().register(true, mEasId, mMsalClientId!!, uiContext)
                } else {
                    val intent = Intent(uiContext, MSALHelpScreen::class.java)
                    intent.putExtra(MSALHelpScreen.getForcedAuthExtraKey(), true)
                    // Pass easId to MSAL Screen
                    intent.putExtra(MSALHelpScreen.getEasIdExtraKey(), mEasId)
                    intent.putExtra(MSALHelpScreen.getAppNameExtraKey(), appIdentifier?.appName)
                    intent.putExtra(MSALHelpScreen.getMsalClientIdExtraKey(), mMsalClientId!!)
                    uiContext?.startActivity(intent)
                }
            }
        }
    }
}
