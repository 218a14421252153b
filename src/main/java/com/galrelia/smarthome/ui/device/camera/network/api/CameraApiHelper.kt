/*
 * Wraps suspend camera API calls so that each one returns a BaseCamResponse instead of throwing.
 * callApi runs the request and passes a success straight through. On a 401 reply it asks
 * refreshToken to renew the stored tokens through the user service, then runs the request once
 * more. Exceptions other than cancellation become synthetic failure responses.
 */
package com.galrelia.smarthome.ui.device.camera.network.api

import android.content.Context
import android.util.Log
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.user.UserRefreshToken
import com.galrelia.smarthome.utils.AppTokenManager
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException

object CameraApiHelper {
    /**
     * Never throws, except to pass on coroutine cancellation. Every other outcome, including
     * exceptions, comes back as a BaseCamResponse, so callers only need to check success.
     */
    suspend fun <T> callApi(
        requestFunc: suspend () -> BaseCamResponse<T>,
        apiName: String
    ): BaseCamResponse<T> {
        return try {
            Log.i("CameraApiHelper", "callApi - $apiName")
            val response = requestFunc.invoke()
            // Only the success flag decides the path; code is checked only when success is false.
            if (response.success) {
                Log.i("CameraApiHelper", "callApi - $apiName success  body: ${response.data}")
                response
            } else {
                Log.i("CameraApiHelper", "callApi - $apiName  error: ${response.code}")
                // On 401, refresh the token and retry the same request once more
                if (response.code == 401) {
                    // refreshToken blocks on a synchronous execute() call; the callers in
                    // CameraApiRepository run it on Dispatchers.IO.
                    if (refreshToken()) {
                        // Runs the same requestFunc one more time. This happens only
                        // when the token refresh succeeded.
                        requestFunc.invoke()
                    } else {
                        // The refresh failed, so the original 401 reply goes back unchanged.
                        response
                    }
                } else {
                    response
                }
            }
        } catch (e: Exception) {
            // Cancellation must escape so the coroutine can actually stop; swallowing it here
            // would turn it into an ordinary failure response.
            if (e is CancellationException) throw e
            Log.i("CameraApiHelper", "callApi - $apiName  Exception: $e")
            // Any IOException, timeouts included, is reported as a network timeout. The synthetic
            // reply keeps success false and code 0, so it never triggers a 401 retry.
            return if (e is SocketTimeoutException || e is IOException) {
                BaseCamResponse(message = "Network timeout", data = null)
            } else {
                BaseCamResponse(message = "Unknown error", data = null)
            }
        }
    }

    /**
     * Sends the stored refresh token to the user service for a new token pair. Returns true only
     * after a successful reply with a non-null body, once both tokens are saved. An exception, an
     * error reply or an empty body returns false and leaves the stored tokens as they were.
     */
    private fun refreshToken(): Boolean {
        val appContext = SmartApplication.self()
        try {
            val tokenServices = ApiUtils.getUserService()
            val response = tokenServices.refreshTokenNew(
                UserRefreshToken(
                    AppTokenManager.getInstance().getRefreshToken(appContext as Context)
                )
            ).execute()
            if (response.isSuccessful) {
                val item = response.body()
                if (item != null) {
                    // The access token is saved before returning true, so the retried requestFunc
                    // can read the new token.
                    AppTokenManager.getInstance().setAccessToken(appContext, item.accessToken)
                    AppTokenManager.getInstance().setRefreshToken(appContext, item.refreshToken)
                    return true
                }
            }
        } catch (ex: Exception) {
            Log.e("CameraApiHelper", "refreshToken - ex: $ex" )
        }

        return false
    }
}
