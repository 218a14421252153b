/*
 * Sends a request that hands a home over to a receiver, and looks up a user's account by id,
 * reporting progress and results through LiveData. The apartment, transferer, receiver and user
 * LiveData come from DeploymentRepository, so they are shared with other users of that repository.
 * setActivity must be called before either request, because the token getters and ApiCallListener
 * both use the activity. Both requests share liveIsFetching as one in-flight guard: while either
 * is pending, another call to either method returns without doing anything. Text results go to
 * responseMessage and responseErrorCode, and the companion holds a currentScreen value shared by
 * all instances.
 */
package com.galrelia.smarthome.service.vm.deploy

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.DeploymentApiService
import com.galrelia.smarthome.service.model.deploy.DeploymentRepository
import com.galrelia.smarthome.service.model.deploy.HandoverCondomResponse
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.service.model.invitation.UserDataInfo
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseDeployerScreen

class DeployerTransferViewModel: ViewModel() {
    /**
     * Renames the generated setter so it does not clash on the JVM with the explicit setActivity
     * below, which has the same signature.
     */
    @set:JvmName("activityValue")
    lateinit var activity: Activity
    fun setActivity(activity: Activity) { this.activity = activity }

    /**
     * Set from the last response, error or failure of either request, and reset to null when the
     * transfer is skipped or returns no body.
     */
    var responseMessage: String? = null
    val INVALID_RECEIVER_USERTYPE = "invalid receiver user type"
    val CUSTOMER_EMAIL_NOT_FOUND = "customer email not found"

    private val API_TRANSFER_DEPLOYER_OPERATOR = "api transfer deployer operator"
    /**
     * Starts at false, so the `== true` guard lets the first request through.
     */
    val liveIsFetching: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = false }
    }

    /**
     * For each transfer attempt, including one skipped for missing parameters, this is set once:
     * true only when the response has code 200 and isSuccess, otherwise false.
     */
    val liveIsTransferResultSuccess: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    private val API_NAME_GET_ACCOUNT_INFO_BY_ID = "get_account_info_by_id"

    /**
     * Re-read from AppTokenManager on every access, so a refreshed token is used.
     * getAccountInfoById reads its own token on every call as well.
     */
    private val accessToken
        get() = AppTokenManager.getInstance().getAccessToken(activity)

    /**
     * Re-read from AppTokenManager on every access, like accessToken.
     */
    private val homeToken: String?
        get() = AppTokenManager.getInstance().getHomeToken(activity)

    /**
     * Each access returns the repository's LiveData, so a write through this property changes the
     * shared object.
     */
    val liveApartmentInfo: MutableLiveData<ApartmentInfo>
        get() = DeploymentRepository.liveApartmentInfo

    val liveTransfererInfo: MutableLiveData<TransfererInfo>
        get() = DeploymentRepository.liveTransfererInfo

    val liveReceiverInfo: MutableLiveData<ReceiverInfo>
        get() = DeploymentRepository.liveReceiverInfo

    var responseErrorCode: String? = null

    val liveUserDataInfo: MutableLiveData<UserDataInfo>
        get() = DeploymentRepository.liveUserDataInfo

    val apiService: DeploymentApiService by lazy {
        ApiUtils.getDeploymentService()
    }

    val liveTransferResult: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    private val TAG = javaClass.simpleName

    fun performTransferToOperator() {
        if (liveIsFetching.value == true) {
            return
        }
        liveIsFetching.value = true

        // Both the home token and the receiver id must be present. For example, if
        // liveReceiverInfo has no value, the else branch clears the guard and sets the result to
        // false without a network call.
        if (homeToken != null && liveReceiverInfo.value?.userReceivedId != null) {
            val apiCall = apiService.handoverCondo(
                accessToken,
                RequestBody(homeToken!!, liveReceiverInfo.value?.userReceivedId!!)
            )
            ApiCallListener.callApi(
                activity,
                apiCall,
                API_TRANSFER_DEPLOYER_OPERATOR,
                object : ApiResponseListener<HandoverCondomResponse> {
                    override fun success(
                        strApiName: String?,
                        response: HandoverCondomResponse?
                    ) {
                        // The guard is cleared before the result is set, so an observer reacting
                        // to the result can start another request.
                        liveIsFetching.value = false
                        if (response != null) {
                            LogUtils.d(TAG, "success: ${response.message}")
                            responseMessage = response.message
                            responseErrorCode = response.error_code
                            // For example, code 200 with isSuccess false still sets false.
                            liveIsTransferResultSuccess.value =
                                response.code == 200 && response.isSuccess

                        }

                        if (response == null) {
                            responseMessage = null
                            responseErrorCode = null
                            liveIsTransferResultSuccess.value = false
                        }

                    }

                    override fun error(strApiName: String?, error: String?) {
                        LogUtils.d(TAG, "error: $error")
                        liveIsFetching.value = false
                        // The error and failure callbacks both copy the same text into the message
                        // and the error code.
                        responseMessage = error.toString()
                        responseErrorCode = error.toString()
                        liveIsTransferResultSuccess.value = false
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        LogUtils.d(TAG, "failure: $message")
                        liveIsFetching.value = false
                        responseMessage = message.toString()
                        responseErrorCode = message.toString()
                        liveIsTransferResultSuccess.value = false
                    }
                })
        } else {
            LogUtils.d(TAG, "params must not be null!!!")
            liveIsFetching.value = false
            responseMessage = null
            responseErrorCode = null
            liveIsTransferResultSuccess.value = false

        }
    }

    /**
     * Body of the handoverCondo call: the current home token and the receiver id taken from
     * liveReceiverInfo.
     */
    data class RequestBody(
        var homeToken: String,

        // userReceiveId: id người nhận bàn giao: OPERATOR (được bàn giao)
        var userReceiveId: String
    )

    fun getAccountInfoById(userId: String) {
        /**
         * The token is read before the guard check, so it is fetched even when the call then
         * returns early.
         */
        val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
        val callGetAccountInfoById =
            ApiUtils.getUserServiceOauth2().getAccountInfoById(accessToken, userId)

        if (liveIsFetching.value == true) {
            return
        }
        liveIsFetching.value = true

        ApiCallListener.callApi(
            activity,
            callGetAccountInfoById,
            API_NAME_GET_ACCOUNT_INFO_BY_ID,
            object : ApiResponseListener<UserDataInfo> {
                // After a token refresh for this API name, the guard is cleared first; without
                // that, the repeated call would return at the guard. The repeated call then reads
                // the refreshed token.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_ACCOUNT_INFO_BY_ID == strApiName) {
                        liveIsFetching.value = false
                        getAccountInfoById(userId)
                    }
                }

                override fun success(strApiName: String, response: UserDataInfo?) {
                    liveIsFetching.value = false
                    // A null body leaves the previous liveUserDataInfo in place, while error and
                    // failure set it to null.
                    response?.let {
                        liveUserDataInfo.value = response
                    }
                }

                override fun error(strApiName: String, error: String) {
                    liveIsFetching.value = false
                    responseMessage = error
                    responseErrorCode = error
                    liveUserDataInfo.value = null
                }

                override fun failure(strApiName: String, message: String) {
                    liveIsFetching.value = false
                    responseMessage = message
                    responseErrorCode = message
                    liveUserDataInfo.value = null
                }
            })
    }

    /**
     * Kept in the companion, so the value outlives any single ViewModel. resetCurrentScreen puts
     * it back to ENTER_QRCODE_EMAIL, its starting value.
     */
    companion object {
        var currentScreen: BaseDeployerScreen.ScreenType =
            BaseDeployerScreen.ScreenType.ENTER_QRCODE_EMAIL

        fun resetCurrentScreen() {
            currentScreen = BaseDeployerScreen.ScreenType.ENTER_QRCODE_EMAIL
        }
    }
}
