/*
 * Drives the network calls for a camera stream: it fetches a camera session token, tells the
 * server a viewer left a room, and asks whether the user owns the camera. Each request runs in
 * viewModelScope on the IO dispatcher, and results reach the LiveData fields only after switching
 * to the main thread. The token request is kept in a field so onCleared can cancel it while it is
 * still running. Failures are logged and leave the LiveData values unchanged.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraAuthResponse
import com.galrelia.smarthome.service.device.camera.CameraOwnerPermission
import com.galrelia.smarthome.service.device.camera.CameraOwnerRequest
import com.galrelia.smarthome.service.device.camera.LeaveRoomRequest
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Response
import retrofit2.await
import timber.log.Timber

class CameraViewModel(private var mHost: Context, private val mDevice: DeviceEntity) :
    ViewModel() {
    /**
     * Holds the pending token request so onCleared can cancel it; each getAuthToken call
     * overwrites it, so only the latest request gets cancelled.
     */
    private var callAuthToken: Call<CameraAuthResponse>? = null
    val changeNotifier = MutableLiveData<String>()
    /**
     * Starts as null, which observers can treat as not yet known until getPermissionOwner gets an
     * answer.
     */
    val isOwnner = MutableLiveData<Boolean>(null)
    val viewCount = MutableLiveData<Double>()
    /**
     * Passed to ApiCallListener as the request name and checked in refreshTokenCompleted, so a
     * token refresh only retries this request.
     */
    private val API_NAME_LEAVE_ROOM: String = "LEAVE_ROOM"

    fun getAuthToken(context: Context, token: String) {
        viewModelScope.launch(Dispatchers.IO) {
            callAuthToken = ApiUtils.getCameraService().getAuthToken(token)
            try {
                // await suspends until the reply arrives; a cancelled call or a failed HTTP
                // request throws and ends up in the catch below.
                val response: CameraAuthResponse? = callAuthToken?.await()
                if (response != null && response.success) {
                    // A success reply with no data throws here, and the catch absorbs it, so
                    // nothing is stored or emitted.
                    val responseData = response.data!!
                    val cameraToken = responseData.janus_token
                    // An empty token stops everything: nothing is saved and observers are not
                    // notified.
                    if (!TextUtils.isEmpty(cameraToken)) {
                        AppTokenManager.getInstance().setCameraToken(context, cameraToken)
                        val turnServers = responseData.turn_servers
                        // TURN servers are saved as one JSON string only when the list has
                        // entries; otherwise any list saved earlier is kept.
                        if (!turnServers.isNullOrEmpty()) {
                            AppTokenManager.getInstance().setCameraTurnServer(
                                context,
                                Gson().toJson(turnServers)
                            )
                        }
                        // LiveData.value may only be set on the main thread, so the code switches
                        // back from IO first.
                        withContext(Dispatchers.Main) {
                            changeNotifier.value = cameraToken
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("getAuthToken: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        // Cancelling makes a pending await throw, and the catch in getAuthToken logs it.
        callAuthToken?.cancel()
        callAuthToken = null

        super.onCleared()
    }

    fun sendLeaveRoomRequest(
        activity: Activity,
        token: String,
        leaveRoomRequest: LeaveRoomRequest?
    ) {
        Timber.d("sendLeaveRoomRequest: ${leaveRoomRequest}")
        viewModelScope.launch(Dispatchers.IO) {
            // A null request ends the coroutine before any network call is made.
            val call = ApiUtils.getCameraService().leaveRoom(token, leaveRoomRequest ?: return@launch)
            ApiCallListener.callApi(
                activity,
                call,
                API_NAME_LEAVE_ROOM,
                object : ApiResponseListener<BaseResponse<Any>> {
                    // Called after an expired access token has been refreshed. The same
                    // leaveRoomRequest is sent again with the new token, so each later refresh
                    // starts another attempt.
                    override fun refreshTokenCompleted(strApiName: String?) {
                        // Retry with the refreshed access token
                        if (API_NAME_LEAVE_ROOM == strApiName) {
                            val token = AppTokenManager.getInstance().getAccessToken(activity)
                            sendLeaveRoomRequest(activity, token, leaveRoomRequest)
                        }
                    }

                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        Timber.d("leave room $leaveRoomRequest success!!")
                    }

                    override fun error(strApiName: String?, error: String) {
                        Timber.e("leave room $leaveRoomRequest error: $error")
                    }

                    override fun failure(strApiName: String?, message: String) {
                        Timber.e("call leave room $leaveRoomRequest failure with message: $message")
                    }

                })
        }
    }

    fun getPermissionOwner(token: String, cameraOwnerRequest: CameraOwnerRequest?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val api = ApiUtils.getCameraService()
                val response: Response<CameraOwnerPermission> =
                    api.getPermissionOwnerResponse(token, cameraOwnerRequest ?: return@launch)
                // Non-2xx replies and empty bodies are skipped, so isOwnner keeps its previous
                // value.
                if (response != null && response.isSuccessful) {
                    val result = response.body()
                    if (result != null) {
                        withContext(Dispatchers.Main) {
                            isOwnner.value = result.data
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("getPermissionOwner: ${e.message}")
            }
        }
    }
}
