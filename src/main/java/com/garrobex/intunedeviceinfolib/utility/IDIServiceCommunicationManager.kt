package com.garrobex.intunedeviceinfolib.utility

import com.garrobex.intunedeviceinfolib.DeviceDataModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Talks to the IDI servers of the entitlement (kept in the server list): reads the device data
 * (GET) and posts the MSAL device id with the EAS ids (PUT), moving to the next server on a
 * retryable status or an I/O error.
 */
class IDIServiceCommunicationManager {
    private val serverManager = IDIMultiServerListManager()

    fun getServerManager() = serverManager

    suspend fun fetchDeviceData(): DeviceDataModel = withContext(Dispatchers.IO) {
        val executor = HTTPExecutor()
        val deviceData = DeviceDataModel()
        var server = serverManager.nextServer
        while (server != null) {
            try {
                val response = executor.executeGet(server.url + Constants.API_CONFIG)
                if (executor.isRetryableStatus(response.statusLine.statusCode)) {
                    server = serverManager.blacklistAndGetNext(server)
                    continue
                }
                val body = executor.readResponseBody(response)
                deviceData.statusCode = executor.parseStatusCode(body)
                deviceData.msalClientId = executor.parseClientId(body)
                deviceData.registeredDeviceId = executor.parseDeviceId(body)
                serverManager.serverToUseForPost = server
                break
            } catch (e: IOException) {
                IntuneDeviceInfoLog.error(this@IDIServiceCommunicationManager, "Device data request failed: " + e.message)
                server = serverManager.blacklistAndGetNext(server)
            }
        }
        deviceData
    }

    suspend fun fetchServiceStatus(authToken: String?, userId: String?): Boolean = withContext(Dispatchers.IO) {
        val server = serverManager.serverToUseForPost ?: serverManager.nextServer
        if (server == null) return@withContext false
        try {
            val response = HTTPExecutor().executePut(server.url + Constants.API_CONFIG, authToken, userId)
            response.statusLine.statusCode == HttpURLConnection.HTTP_OK
        } catch (e: IOException) {
            IntuneDeviceInfoLog.error(this@IDIServiceCommunicationManager, "Device id post failed: " + e.message)
            false
        }
    }
}
