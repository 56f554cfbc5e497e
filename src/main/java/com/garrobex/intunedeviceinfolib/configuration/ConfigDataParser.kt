/*
 * Runs a sign-in with the Microsoft Authentication Library to get the device id issued for this
 * device, then posts that id to a server and reports one status through a completion callback.
 * register stores the client id, context and easID, then starts the chain. A temporary config file
 * is built from a raw JSON resource with client_id and redirect_uri injected, and a single-account
 * app is created from it. The current account is loaded, and a silent or interactive token request
 * follows, with a sign-out first when forced or required. The device id is taken from account
 * claims or the access token payload and posted unless it equals the id already registered. A
 * volatile flag blocks overlapping runs until complete clears it, and the shared instance comes
 * from getInstance.
 */
package com.garrobex.intunedeviceinfolib.configuration

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.garrobex.intunedeviceinfolib.R
import com.garrobex.intunedeviceinfolib.utility.DeviceInfoHelper
import com.garrobex.intunedeviceinfolib.utility.IntuneDeviceInfoLog
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.claims.ClaimsRequest
import com.microsoft.identity.client.claims.RequestedClaimAdditionalInformation
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.microsoft.identity.client.exception.MsalUiRequiredException
import com.microsoft.identity.common.internal.broker.PackageHelper
import auth.AuthInitStatus as MsalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * The only scope requested; getScopes wraps it for both the silent and the interactive request.
 */
private const val GRAPH_USER_INFO_URL = "User.Read"
/**
 * Prefix of the redirect URI that getRedirectUri builds as prefix + package name + "/" + encoded
 * signature.
 */
private const val MICROSOFT_REDIRECT_URI = "msauth://"
/**
 * Claim name requested as essential in the ID token, then looked up in the account claims and,
 * failing that, in the decoded token payload.
 */
private const val ID_TOKEN_DEVICE_ID = "deviceid"

/**
 * ConfigDataParser handles the MSAL registration and posts the MSAL device id to the server
 */
class ConfigDataParser private constructor() {

    /**
     * Set by register; loadConfiguration dereferences it with !!, so register must run before any
     * config file is built.
     */
    private var pContext: Context? = null
    /**
     * Holds the account from the last account load or interactive success, and is cleared after a
     * successful sign-out; buildSilentParameters requires it non-null.
     */
    private var mAccount: IAccount? = null
    /**
     * Id of the last successful post; processAuthenticationResult skips the network call when a
     * new id equals it.
     */
    private var registeredDeviceId: String? = null

    /**
     * True from startRegistration until complete runs. Volatile because completion can come from
     * an IO coroutine thread.
     */
    @Volatile
    var mIsMSALRegistrationProcessExecuting = false
        private set

    /**
     * While true, onAccountLoaded results are dropped, so a stale account load cannot start a
     * second token request during sign-out.
     */
    @Volatile
    var mIsMSALSigningOutInProgress = false

    /**
     * Receives the status of each run; the default no-op discards results if setOnCompleted was
     * never called.
     */
    private var onCompleted: (MsalResult) -> Unit = {}

    /**
     * Client id from the latest register call, written into the config JSON as client_id.
     */
    private var msalClientID = ""
    /**
     * Sent together with the device id to queryServiceStatus; only register assigns it.
     */
    var easID: String? = ""
        private set


    /**
     * Creation is asynchronous. Both listener callbacks delete the temp file once the library has
     * answered, then either continue to loadAccount or end the run with MSAL_FAILED.
     */
    private fun createSingleAccountApp(isForcedAuth: Boolean, context: Context, clientId: String) {
        // Creates a PublicClientApplication object with res/raw/auth_config_uem_app.json
        val configFile: File? = createConfigFile(context, R.raw.auth_config_uem_app, clientId)
        // An empty file means the configuration could not be read; that failure is already reported.
        if (configFile != null && configFile.length() > 0) {
            PublicClientApplication.createSingleAccountPublicClientApplication(context, configFile,
                    object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                        override fun onCreated(singleAccountApp: ISingleAccountPublicClientApplication) {
                            configFile.delete()
                            // loadAccount decides between silent, interactive and
                            // sign-out-then-login paths.
                            loadAccount(isForcedAuth, context, singleAccountApp)
                        }

                        override fun onError(exception: MsalException) {
                            configFile.delete()
                            IntuneDeviceInfoLog.error(
                                this,
                                "Error in creating single account application: " + exception.message
                            )
                            complete(MsalResult.MSAL_FAILED)
                        }
                    })
        } else {
            // The file is empty only when loadConfiguration returned null, and that path already
            // called complete.
            configFile?.delete()
        }

    }

    /**
     * Reads the whole resource into a buffer sized by available(), parses it as JSON and
     * overwrites client_id and redirect_uri. It returns null only when the read fails. For
     * example, a resource holding "client_id":"x" comes back with the registered client id
     * instead.
     */
    private fun loadConfiguration(rawResource: InputStream, clientId: String): String? {
        // Reads configuration file from raw resource
        var config: ByteArray? = null

        try {
            // A single read call fills the buffer, so the content must be available in full from
            // the raw resource stream.
            config = ByteArray(rawResource.available())
            rawResource.read(config)
        } catch (e: IOException) {
            IntuneDeviceInfoLog.error(
                this,
                "Unable to open provided configuration file." + e.message
            )
            // Returning null makes createConfigFile leave the temp file empty, which
            // createSingleAccountApp treats as failure.
            config = null
            complete(MsalResult.MSAL_FAILED)
        } finally {
            try {
                // Closing happens in finally so the stream is released after both a successful and
                // a failed read.
                rawResource.close()
            } catch (e: IOException) {
                IntuneDeviceInfoLog.warn(
                    this,
                    "loadConfiguration->Unable to close provided configuration file. This can cause memory leak."
                )
                complete(MsalResult.MSAL_FAILED)
            }

        }

        if (config != null) {
            // Set `client_id` and `redirect_uri` in the configuration JSON
            val msalJsonObject = JSONObject(String(config))
            msalJsonObject.put("client_id", clientId)
            msalJsonObject.put(
                "redirect_uri",
                getRedirectUri(pContext!!)
            )
            return msalJsonObject.toString()
        }
        return null
    }


    /**
     * forceRefresh(true) asks for a new token instead of a cached one. The app is passed to the
     * callback so a UI-required error can fall back to sign-out and interactive login.
     */
    private fun buildSilentParameters(
        context: Context,
        application: ISingleAccountPublicClientApplication
    ): AcquireTokenSilentParameters {
        val builder = AcquireTokenSilentParameters.Builder()
            .forAccount(mAccount)
            .fromAuthority(mAccount!!.authority)
            .forceRefresh(true)
            .withScopes(getScopes().toMutableList())
            .withCallback(createSilentCallback(context, application))
        return AcquireTokenSilentParameters(builder)
    }

    private fun buildInteractiveParameters(
        isForcedAuth: Boolean,
        context: Context
    ): AcquireTokenParameters {
        val parameters: AcquireTokenParameters

        // Add Device ID claim to ID Token
        val deviceIdClaimsRequest = ClaimsRequest()
        // Marking the claim essential asks the service to include deviceid in the ID token.
        val requestedClaim = RequestedClaimAdditionalInformation()
        requestedClaim.setEssential(true)
        deviceIdClaimsRequest.requestClaimInIdToken(ID_TOKEN_DEVICE_ID, requestedClaim)

        // LOGIN forces credential entry, while WHEN_REQUIRED lets an existing session be reused;
        // sign-out paths always pass true, so they get LOGIN.
        val prompt: Prompt = if (isForcedAuth)
            Prompt.LOGIN
        else
            Prompt.WHEN_REQUIRED

        IntuneDeviceInfoLog.info(this, "Interactive authentication prompt: " + prompt)
        parameters = AcquireTokenParameters.Builder()
            .startAuthorizationFromActivity(context as Activity?)
            .withScopes(getScopes().toMutableList())
            .withClaims(deviceIdClaimsRequest)
            .withPrompt(prompt)
            .withOtherScopesToAuthorize(getScopes().toMutableList())
            .withCallback(createInteractiveCallback())
            .build()
        return parameters

    }

    private fun loadAccount(
        isForcedAuth: Boolean, context: Context,
        singleAccountApp: ISingleAccountPublicClientApplication
    ) {
        IntuneDeviceInfoLog.debug(this, "Single account application created.")
        // The four lambdas handle, in order: account exists, no account, account changed, and
        // lookup error.
        getCurrentAccount(singleAccountApp,
            { account ->
                if (isForcedAuth) {
                    // If Manual Enrollment is forced, sign out from MSAL and then initiate interactive signIn
                    IntuneDeviceInfoLog.info(this, "Manual enrollment is requested.")
                    IntuneDeviceInfoLog.info(this, "Signing out from the existing account.")
                    // A forced run ignores the existing account, signs out and then logs in
                    // interactively with Prompt.LOGIN.
                    signOutUserAndStartMsalLogin(context, singleAccountApp)
                } else {
                    acquireTokenSilently(context, singleAccountApp)
                }
            },
            {
                // With no usable account, interactive login runs with the caller's flag, so
                // Prompt.WHEN_REQUIRED unless forced.
                acquireTokenInteractively(isForcedAuth, context, singleAccountApp)
            },
            {
                IntuneDeviceInfoLog.info(this, "Signing out from MSAL.")
                // An account change to null clears the session and restarts with a forced login.
                signOutUserAndStartMsalLogin(context, singleAccountApp)
            },
            {
                complete(MsalResult.MSAL_FAILED)
            })

    }

    /**
     * Wraps the asynchronous account lookup and maps the library's three callbacks onto the four
     * caller lambdas, storing the loaded account in mAccount.
     */
    private fun getCurrentAccount(
        application: ISingleAccountPublicClientApplication,
        onAccountExistCallback: (IAccount?) -> Unit,
        onAccountNotExistCallback: () -> Unit,
        onAccountChangeCallback: (IAccount?) -> Unit,
        onErrorCallback: () -> Unit
    ) {

        application.getCurrentAccountAsync(object :
            ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                // No lambda is called here, because the sign-out callbacks drive the flow onward.
                if (mIsMSALSigningOutInProgress) {
                    IntuneDeviceInfoLog.debug(
                        this,
                        "MSAL Signing out in progress, ignore account loaded callback."
                    )
                } else {
                    mAccount = activeAccount
                    IntuneDeviceInfoLog.debug(this, "Single application account loaded.")

                    // An account whose id is empty counts as absent and leads to interactive
                    // login.
                    if (mAccount != null && !TextUtils.isEmpty(mAccount!!.id)) {
                        onAccountExistCallback(mAccount)
                    } else {
                        onAccountNotExistCallback()
                    }
                }

            }

            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                IntuneDeviceInfoLog.debug(
                    this,
                    "Single account of the application has been changed."
                )
                // For example, a change from A to null runs the change lambda (sign-out and
                // login); a change from A to B treats B as absent and starts interactive login.
                if (currentAccount == null) {
                    // Perform a cleanup task as the signed-in account changed.
                    onAccountChangeCallback(currentAccount)
                } else onAccountNotExistCallback()

            }

            override fun onError(exception: MsalException) {
                IntuneDeviceInfoLog.debug(
                    this,
                    "Error in getting single application account: $exception"
                )
                onErrorCallback()
            }
        })

    }

    private fun getScopes(): Array<String> = arrayOf(GRAPH_USER_INFO_URL)

    private fun signOutUserAndStartMsalLogin(
        context: Context,
        application: ISingleAccountPublicClientApplication
    ) {
        // On success the cached account is dropped before a forced interactive login; a sign-out
        // error ends the run with MSAL_FAILED.
        signOut(application,
            {
                mAccount = null
                acquireTokenInteractively(true, context, application)
            },
            {
                complete(MsalResult.MSAL_FAILED)
            }
        )
    }

    private fun acquireTokenSilently(
        context: Context,
        application: ISingleAccountPublicClientApplication
    ) {
        IntuneDeviceInfoLog.info(this, "Acquiring token silently.")
        // The outcome arrives through the silent callback built into the parameters.
        application.acquireTokenSilentAsync(buildSilentParameters(context, application))
    }

    private fun acquireTokenInteractively(
        isForcedAuth: Boolean,
        context: Context,
        application: ISingleAccountPublicClientApplication
    ) {
        IntuneDeviceInfoLog.info(this, "Acquiring token interactively.")
        // The outcome arrives through createInteractiveCallback's callback inside the parameters.
        application.acquireToken(buildInteractiveParameters(isForcedAuth, context))
    }

    private fun getPackageSignature(context: Context): String {
        val currentSignature =
            PackageHelper(context.packageManager).getCurrentSignatureForPackage(context.packageName)
        // Encoded because the signature becomes a URI path segment, so characters such as '/' and
        // '=' are escaped.
        return URLEncoder.encode(currentSignature, "UTF-8")
    }

    private fun getRedirectUri(context: Context): String {
        return MICROSOFT_REDIRECT_URI + context.applicationContext.packageName + "/" + getPackageSignature(
            context
        )
    }

    private fun startRegistration(isForcedAuth: Boolean, context: Context?, clientId: String) {

        // Reported straight through onCompleted, not complete, so the running flow keeps its flag
        // set.
        if (mIsMSALRegistrationProcessExecuting) {
            IntuneDeviceInfoLog.warn(this, "MSAL registration is already executing.")
            onCompleted(MsalResult.MSAL_ALREADY_IN_PROGRESS)
            return
        }

        mIsMSALRegistrationProcessExecuting = true

        // Only an Activity is accepted because the interactive request starts authorization from
        // an Activity.
        if (context != null && context is Activity) {
            createSingleAccountApp(isForcedAuth, context, clientId)
        } else {
            IntuneDeviceInfoLog.error(this, "Context is null or is not activity context")
            complete(MsalResult.MSAL_FAILED)
        }
    }


    private fun createSilentCallback(
        context: Context,
        singleAccountApp: ISingleAccountPublicClientApplication?
    ): SilentAuthenticationCallback {

        return object : SilentAuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                IntuneDeviceInfoLog.debug(this, "Silent authentication is successful.")
                processAuthenticationResult(authenticationResult)
            }

            override fun onError(exception: MsalException) {
                IntuneDeviceInfoLog.error(this, "Silent authentication failed: $exception")
                // Only the MsalUiRequiredException branch tries to recover, through sign-out and
                // interactive login; the other branches end the run with MSAL_FAILED.
                when (exception) {
                    is MsalClientException -> {
                        complete(MsalResult.MSAL_FAILED)
                    }
                    is MsalServiceException -> {
                        complete(MsalResult.MSAL_FAILED)
                    }
                    is MsalUiRequiredException -> {
                        if (singleAccountApp != null) {
                            signOutUserAndStartMsalLogin(context, singleAccountApp)
                        } else {
                            IntuneDeviceInfoLog.error(
                                this,
                                "Single account application does not exists anymore."
                            )
                            complete(MsalResult.MSAL_FAILED)
                        }
                    }
                    else -> {
                        complete(MsalResult.MSAL_FAILED)
                    }
                }
            }
        }
    }

    private fun createInteractiveCallback(): AuthenticationCallback {

        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                IntuneDeviceInfoLog.debug(this, "Interactive authentication is successful.")
                // Stored so a later silent request targets the account that just signed in.
                mAccount = authenticationResult.account
                processAuthenticationResult(authenticationResult)
            }

            override fun onError(exception: MsalException) {
                IntuneDeviceInfoLog.error(this, "Interactive authentication failed: $exception")
                complete(MsalResult.MSAL_FAILED)
            }

            override fun onCancel() {
                IntuneDeviceInfoLog.error(this, "User cancelled login.")
                // A cancel gets its own status, separate from MSAL_FAILED.
                complete(MsalResult.MSAL_CANCELLED)
            }
        }
    }

    private fun processAuthenticationResult(authenticationResult: IAuthenticationResult) {
        var deviceId: String? = null
        if (authenticationResult.account != null) {
            // Reads the device id from the ID token claims kept on the account.
            deviceId = authenticationResult.account.claims?.get(ID_TOKEN_DEVICE_ID) as String?
            if (deviceId == null) {
                // Fall back to the device id in the access token payload
                try {
                    // Splits the token on dots; index 1 is the JWT payload segment.
                    val idToken =
                        authenticationResult.accessToken.split(Regex("\\.")).toTypedArray()
                    val decodedIdToken =
                        String(Base64.decode(idToken[1], Base64.DEFAULT))
                    // Any failure, such as a missing segment, bad Base64 or a missing key, is
                    // caught and logged, and deviceId stays null.
                    deviceId = JSONObject(decodedIdToken).get(ID_TOKEN_DEVICE_ID) as String
                } catch (e: Exception) {
                    IntuneDeviceInfoLog.error(this, "Unable to read device id from token: " + e.message)
                }
            }
        }

        // Both null and "" end the run with MSAL_DEVICE_ID_EMPTY.
        if (TextUtils.isEmpty(deviceId)) {
            IntuneDeviceInfoLog.error(this, "MSAL deviceId is Empty")
            complete(MsalResult.MSAL_DEVICE_ID_EMPTY)
        } else {
            IntuneDeviceInfoLog.debug(this, "Obtained Device Id from MSAL: $deviceId")
            // Example: registered "abc" and new "abc" complete as POSTED with no request; a new
            // "abd" is posted.
            if (deviceId == registeredDeviceId) {
                IntuneDeviceInfoLog.debug(this, "MSAL Device Id already posted to server")
                complete(MsalResult.MSAL_DEVICE_ID_POSTED)
            } else {
                // Stored only after queryServiceStatus returns true.
                // MSAL device Id differs from the registered one -- post it to the server
                CoroutineScope(Dispatchers.IO).launch {    // new coroutine to move the execution off the UI thread
                    val status = CoroutineScope(Dispatchers.IO).async {
                        IntuneDeviceInfoLog.debug(this, "Posting Device Id to server")
                        val helper = DeviceInfoHelper()
                        // The continuation goes to queryServiceStatus, and its Boolean, whether
                        // returned directly or resumed later, becomes status.
                        suspendCoroutineUninterceptedOrReturn<Boolean> { helper.queryServiceStatus(deviceId, easID, it) }

                    }.await()

                    // Stored only on success, so an id whose post failed is posted again on the
                    // next run.
                    if (status) registeredDeviceId = deviceId
                    // complete runs on an IO thread here, so a completion callback that touches UI
                    // must switch threads itself.
                    complete(if (status) MsalResult.MSAL_DEVICE_ID_POSTED else MsalResult.MSAL_DEVICE_ID_NOT_POSTED)
                }
            }
        }
    }

    /**
     * The flag is cleared before the callback, so the callback may start a new register call.
     */
    private fun complete(msalResult: MsalResult) {
        mIsMSALRegistrationProcessExecuting = false
        onCompleted(msalResult)
    }

    private fun signOut(
        application: ISingleAccountPublicClientApplication,
        onSuccessCallback: () -> Unit,
        onErrorCallback: () -> Unit
    ) {
        // Raised before the request so that getCurrentAccount ignores accounts loaded in the
        // meantime; onSignOut and onError lower it again.
        mIsMSALSigningOutInProgress = true
        // Both callbacks lower the flag before continuing, so account loads are honoured again
        // afterwards.
        application.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                IntuneDeviceInfoLog.info(this, "MSAL Signed out.")
                mIsMSALSigningOutInProgress = false
                onSuccessCallback()
            }

            override fun onError(exception: MsalException) {
                IntuneDeviceInfoLog.error(
                    this,
                    "Error while signing out MSAL account: $exception."
                )
                mIsMSALSigningOutInProgress = false
                onErrorCallback()
            }
        })

    }

    fun getRegisteredDeviceId(): String? {
        return registeredDeviceId
    }

    /**
     * Setting the id that the next token carries makes that run complete as POSTED without
     * posting.
     */
    fun setRegisteredDeviceId(registeredDeviceId: String?) {
        this.registeredDeviceId = registeredDeviceId
    }


    /**
     * Creates a uniquely named file in the cache directory and returns it even when the
     * configuration could not be read, leaving it empty in that case. Errors from opening the
     * resource or creating the file propagate.
     */
    fun createConfigFile(context: Context, jsonResId: Int, clientId: String): File {
        val rawResource = context.resources.openRawResource(jsonResId)
        val outputFile = File.createTempFile("msal_app_config", ".json", context.cacheDir)

        val updatedConfigJson = loadConfiguration(rawResource, clientId)

        if (updatedConfigJson != null) {
            outputFile.writeText(updatedConfigJson, Charset.defaultCharset())
        }
        return outputFile
    }

    fun setOnCompleted(onCompleted: (MsalResult) -> Unit) {
        // complete reads this field when it is called, so a replacement also applies to a run
        // already in progress.
        this.onCompleted = onCompleted
    }

    /**
     * The client id, context and easID are stored before startRegistration checks the in-progress
     * flag, so a rejected call still replaces them.
     */
    fun register(isForcedAuth: Boolean, easID: String?, msalClientID: String, context: Context?) {
        this.msalClientID = msalClientID
        this.pContext = context
        this.easID = easID
        startRegistration(isForcedAuth, pContext, this.msalClientID)
    }

    companion object {
        @Volatile
        private var instance: ConfigDataParser? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check stops two threads from each creating one.
         */
        fun getInstance(): ConfigDataParser {
            if (null == instance) {
                synchronized(this) {
                    if (null == instance) {
                        instance = ConfigDataParser()
                    }
                }
            }
            // Non-null here, because either the first check or the locked block has set instance.
            return instance!!
        }
    }
}
