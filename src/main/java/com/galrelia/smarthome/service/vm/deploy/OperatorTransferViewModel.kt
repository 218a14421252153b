/*
 * Runs the operator's handover of an apartment to an end user. transferToEndUser starts a
 * 45-second countdown and asks the deployment API to send an OTP, using the home token and the
 * receiver's id and phone read from the shared repository. getAccountInfoById loads a user's
 * account data. Results go out through LiveData: liveIsFetching is true while a request is
 * running, liveSentOtpResult says whether the OTP was sent, and liveCountDownTimer carries the
 * seconds left. Receiver, transferer, apartment and user LiveData are getters onto
 * DeploymentRepository, so they share its state. activity must be set before any request, because
 * both tokens are read through it.
 */
package com.galrelia.smarthome.service.vm.deploy

import android.app.Activity
import android.os.CountDownTimer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.DeploymentApiService
import com.galrelia.smarthome.service.model.deploy.DeploymentRepository
import com.galrelia.smarthome.service.model.deploy.HandoverSendOtpResponse
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.service.model.invitation.UserDataInfo
import com.galrelia.smarthome.ui.deploy.operator.BaseOperatorScreen
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

import java.net.HttpURLConnection

class OperatorTransferViewModel : ViewModel() {
    private val TAG = javaClass.simpleName
    /**
     * Must be assigned before accessToken, homeToken or either request is used; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    /**
     * Created on first use, so building the view model makes no network setup.
     */
    val apiService: DeploymentApiService by lazy {
        ApiUtils.getDeploymentService()
    }
    /**
     * Read again on every access, so a refreshed token is picked up by the next request.
     */
    private val accessToken: String
        get() = AppTokenManager.getInstance().getAccessToken(activity)

    /**
     * In this class it is only written by the countdown's onFinish, which sets it to false.
     */
    val liveTransferToEndUserResult by lazy {
        MutableLiveData<Boolean>()
    }

    private lateinit var countDownTimer: CountDownTimer
    /**
     * Guards cancel(), so stopCountDown never touches countDownTimer before the first countDown
     * has initialised it.
     */
    private var isCounting = false


    val OTP_EXPIRED = "otp expired"
    val WRONG_OTP = "wrong otp"
    val CANNOT_SEND_OTP = "cannot send otp"
    val SERVICE_ERROR = "lỗi dịch vụ"
    val TRANSFER_TO_DEPLOY_FAILURE = "transfer to deploy account failure"
    val PHONE_NUMBER_DOES_NOT_MATCH = "phone number does not match"
    val CANNOT_VERIFY_OTP = "cannot verify Otp"
    val SERVICE_NOT_AVAIABLE = "service error"

    private val API_TRANSFER_OPERATOR_DEPLOYER = "Api transfer operator deployer"
    private val API_HANDOVER_SEND_OTP = "api: handover send otp"

    /**
     * Overwritten by every callback of both requests and read by observers after a result is
     * published.
     */
    var responseMessage: String? = null
    var responseErrorCode: String? = null

    val liveApartmentInfo: MutableLiveData<ApartmentInfo>
        get() = DeploymentRepository.liveApartmentInfo

    /**
     * Starts at 0, so observers see no time left before any countdown runs.
     */
    val liveCountDownTimer by lazy {
        MutableLiveData<Int>()
            .apply {
                value = 0
            }
    }

    /**
     * Static state, shared by every instance and kept after a view model is cleared; the screen
     * starts at SCAN_QRCODE.
     */
    companion object {
        var receiverPhoneNo: String? = null
        var currentScreen: BaseOperatorScreen.ScreenType = BaseOperatorScreen.ScreenType.SCAN_QRCODE
    }

    /**
     * Can be called any number of times; it cancels only while a timer is running.
     */
    fun stopCountDown() {
        try {
            if (isCounting) {
                countDownTimer.cancel()
                isCounting = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCleared() {
        // Stops the timer so it does not keep posting to LiveData after the owner has gone.
        stopCountDown()
        super.onCleared()
    }

    // 45-second countdown, publishing the remaining seconds on every tick
    private fun countDown() {
        // Cancels any running timer, so only one ticks and a new call restarts from 45 seconds.
        stopCountDown()
        isCounting = true
        countDownTimer = object : CountDownTimer(45000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, e.g. 44999 ms left gives 44; postValue queues the
                // value for the main thread.
                liveCountDownTimer.postValue((millisUntilFinished / 1000).toInt())
            }

            override fun onFinish() {
                isCounting = false
                LogUtils.d(TAG, "onFinish: ")
                liveCountDownTimer.value = 0
                // A recorded true result is kept, and anything else becomes false when time runs
                // out.
                if (liveTransferToEndUserResult.value != true) {
                    liveTransferToEndUserResult.value = false
                }
            }
        }.start()
    }

    fun transferToEndUser() {
        LogUtils.d(TAG, "handoverSendOtp: ")
        // The countdown starts before the request, so its window runs from the call whatever the
        // request returns.
        countDown()
        liveIsFetching.value = true
        try {
            // If receiver info or either field is null, !! throws, and the catch below reports a
            // failed send.
            val userReceivedId = liveReceiverInfo.value?.userReceivedId!!
            val phoneNo = liveReceiverInfo.value?.phoneNo!!
            val body = RequestBody(homeToken, userReceivedId, phoneNo)
            val apiCall = apiService.handoverSendOtp(
                accessToken, body
            )
            ApiCallListener.callApi(
                activity,
                apiCall,
                API_HANDOVER_SEND_OTP,
                object : ApiResponseListener<HandoverSendOtpResponse?> {
                    override fun success(
                        strApiName: String?,
                        response: HandoverSendOtpResponse?
                    ) {
                        liveIsFetching.value = false
                        if (response != null) {
                            LogUtils.d(
                                TAG,
                                "success:msg  ${response.message} code ${response.code}, isSuccess ${response.isSuccess},data ${response.data}"
                            )
                            responseMessage = response.message
                            responseErrorCode = response.error_code
                            // A send counts only when both checks pass, e.g. code 200 with
                            // isSuccess false gives false. A null response clears the fetching
                            // flag but leaves this value as it was.
                            liveSentOtpResult.value = response.code == HttpURLConnection.HTTP_OK
                                    && response.isSuccess == true
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        // On a null String?, toString() gives the text "null".
                        responseMessage = error.toString()
                        responseErrorCode = null
                        liveIsFetching.value = false
                        liveSentOtpResult.value = false
                        LogUtils.d(TAG, "handoverSendOtp error: $error")
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        responseMessage = message.toString()
                        responseErrorCode = null
                        liveIsFetching.value = false
                        liveSentOtpResult.value = false
                        LogUtils.d(TAG, "handoverSendOtp failure: $message")
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            responseMessage = null
            responseErrorCode = null
            liveIsFetching.value = false
            liveSentOtpResult.value = false
        }
    }

    /**
     * Filled in order from homeToken, the receiver's id and the receiver's phone.
     */
    class RequestBody(
        var homeToken: String,
        var userReceiveId: String,
        var phoneNumber: String
    )

    private val homeToken
        get() = AppTokenManager.getInstance().getHomeToken(activity)

    /**
     * Shared by both requests, so getAccountInfoById does nothing while any request here is in
     * flight.
     */
    val liveIsFetching by lazy {
        MutableLiveData<Boolean>()
    }

    val liveSentOtpResult by lazy {
        MutableLiveData<Boolean>()
    }


    /**
     * Returns the repository's own LiveData, so a value set here is seen by every other reader of
     * DeploymentRepository.
     */
    val liveReceiverInfo: MutableLiveData<ReceiverInfo>
        get() = DeploymentRepository.liveReceiverInfo

    val liveTransfererInfo: MutableLiveData<TransfererInfo>
        get() = DeploymentRepository.liveTransfererInfo

    val liveUserDataInfo: MutableLiveData<UserDataInfo>
        get() = DeploymentRepository.liveUserDataInfo

    fun getAccountInfoById(userId: String) {

        val apiCall = ApiUtils.getUserServiceOauth2().getAccountInfoById(
            AppTokenManager.getInstance().getAccessToken(activity),
            userId
        )
        // The call object built above is dropped without being run when a request is already in
        // progress.
        if (liveIsFetching.value == true) {
            return
        }

        liveIsFetching.value = true
        ApiCallListener.callApi(activity, apiCall, API_NAME_GET_ACCOUNT_INFO_BY_ID, object :
            ApiResponseListener<UserDataInfo?> {
            // After a token refresh, the flag is cleared first so the guard does not drop the
            // retry with the same userId.
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_GET_ACCOUNT_INFO_BY_ID == strApiName) {
                    liveIsFetching.value = false
                    getAccountInfoById(userId)
                }
            }

            override fun success(strApiName: String, response: UserDataInfo?) {
                liveIsFetching.value = false
                if (response != null) {
                    // A null response keeps the previous user data.
                    liveUserDataInfo.value = response
                }
            }

            override fun error(strApiName: String, error: String) {
                liveIsFetching.value = false
                responseMessage = error
                responseErrorCode = error
                // Clearing the data lets observers tell an error from a result they already have.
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
     * Declared after its use in the code, but it is set during construction, before any method can
     * run.
     */
    private val API_NAME_GET_ACCOUNT_INFO_BY_ID = "get_account_info_by_id"
}
