/*
 * Drives the return-home flow. It fetches the refund home info to fill the shared transfer-info
 * objects, then posts the return request with the chosen reasons, and reports each outcome through
 * LiveData. setActivity must run before getHomeInfo, doReturnHome or getReturnReasons, because the
 * lateinit activity is read for tokens, strings and ApiCallListener. Each call sets liveIsFetching
 * to true, and every callback branch sets it back to false and stores the message and error code
 * before setting the result LiveData, so an observer of the result can read getResponseMessage at
 * once. Reason flags live in the companion object, so they outlast any one ViewModel instance.
 */
package com.galrelia.smarthome.service.vm.deploy

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.DeploymentApiService
import com.galrelia.smarthome.service.model.deploy.DeploymentRepository
import com.galrelia.smarthome.service.model.deploy.GetRefundHomeInfoResponse
import com.galrelia.smarthome.service.model.deploy.PostRefundHomeResponse
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.ui.deploy.returnhome.BaseReturnHomeScreen
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils

class ReturnHomeViewModel : ViewModel() {

    private val TAG = javaClass.simpleName
    private var API_RETURN_HOME = "post refund home"
    private val API_GET_HOME_INFO = "get refund home info"



    /**
     * The JvmName on the setter keeps the generated setter from clashing with the explicit
     * setActivity on the JVM; reading activity before either is called throws
     * UninitializedPropertyAccessException.
     */
    @set:JvmName("activityValue")
    lateinit var activity: Activity
    fun setActivity(activity: Activity) { this.activity = activity }

    /**
     * Built on first use, so the service is fetched from ApiUtils once per ViewModel.
     */
    val apiService: DeploymentApiService by lazy { ApiUtils.getDeploymentService() }

    /**
     * Starts as false so a progress indicator stays hidden until a request begins.
     */
    val liveIsFetching: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
    /**
     * Has no value until getHomeInfo finishes; it is true only when a non-null response reports
     * isSuccess.
     */
    val liveGetHomeInforResult: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val liveReturnHomeResult: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    /**
     * The getter is renamed for the JVM so it does not clash with getResponseMessage below, and
     * the same holds for the error code.
     */
    @get:JvmName("responseMessageValue")
    var responseMessage: String? = null
    @get:JvmName("responseErrorCodeValue")
    var responseErrorCode: String? = null
    /**
     * Both hold the values of the last finished request of either kind; after an error or failure
     * both hold the same text.
     */
    fun getResponseMessage() = responseMessage
    fun getResponseErrorCode() = responseErrorCode

    // transfer info
    val liveApartmentInfo: MutableLiveData<ApartmentInfo>
        get() = DeploymentRepository.liveApartmentInfo
    /**
     * These getters return the DeploymentRepository objects each time, so what is written here is
     * seen by any other code that reads the repository.
     */
    val liveReceiverInfo: MutableLiveData<ReceiverInfo>
        get() = DeploymentRepository.liveReceiverInfo
    val liveTransfererInfo: MutableLiveData<TransfererInfo>
        get() = DeploymentRepository.liveTransfererInfo

    fun getHomeInfo() {
        liveIsFetching.value = true
        // A null home token is sent as an empty string here, while doReturnHome passes it as null
        // inside the request body.
        ApiCallListener.callApi(
            activity,
            apiService.getRefundHomeInfo(getAccessToken(), getHomeToken().orEmpty()),
            API_GET_HOME_INFO,
            object : ApiResponseListener<GetRefundHomeInfoResponse> {
                override fun success(
                    strApiName: String,
                    response: GetRefundHomeInfoResponse?
                ) {
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "success: ${response?.message} ${response?.error_code} ")
                    if (response != null) {
                        // Fields are written into the existing values, so nothing happens when a
                        // value is null, and observers of these LiveData are not notified; only
                        // liveGetHomeInforResult triggers them.
                        liveApartmentInfo.value?.apartmentName = response.refundHomeInfo?.condomName
                        liveReceiverInfo.value?.email = response.refundHomeInfo?.emailReceiver
                        liveTransfererInfo.value?.email = response.refundHomeInfo?.emailSender

                        responseMessage = response.message
                        responseErrorCode = response.error_code
                        // A non-null response can still give false here when the server does not
                        // report success.
                        liveGetHomeInforResult.value = response.isSuccess
                    } else {
                        responseMessage = null
                        responseErrorCode = null
                        liveGetHomeInforResult.value = false
                    }


                }

                override fun error(strApiName: String, error: String?) {
                    Log.d(TAG, "error: $error")
                    // On error the known fields are cleared so a name or email from an earlier
                    // fetch is not left in place.
                    liveApartmentInfo.value?.apartmentName = null
                    liveReceiverInfo.value?.email = null
                    liveTransfererInfo.value?.email = null

                    liveIsFetching.value = false
                    responseErrorCode = error
                    responseMessage = error
                    liveGetHomeInforResult.value = false
                }

                override fun failure(strApiName: String, message: String?) {
                    Log.d(TAG, "failure: $message")
                    liveApartmentInfo.value?.apartmentName = null
                    liveReceiverInfo.value?.email = null
                    liveTransfererInfo.value?.email = null

                    liveIsFetching.value = false
                    responseErrorCode = message
                    responseMessage = message
                    liveGetHomeInforResult.value = false
                }
            })
    }

    /**
     * Posts the return request built from the home token and getReturnReasons; the outcome arrives
     * on liveReturnHomeResult. Unlike getHomeInfo, no callback here touches the transfer info.
     */
    fun doReturnHome() {
        liveIsFetching.value = true
        ApiCallListener.callApi(
            activity,
            apiService.doRefundHome(getAccessToken(), PostRefundHomeResponse.RequestBody(getHomeToken(), getReturnReasons())),
            API_RETURN_HOME,
            object : ApiResponseListener<PostRefundHomeResponse> {
                override fun success(
                    strApiName: String,
                    response: PostRefundHomeResponse?
                ) {
                    liveIsFetching.value = false
                    LogUtils.d(TAG, "success:${response?.isSuccess} ${response?.message} ${response?.error_code} ")
                    // The run block after ?: handles a null response by storing nulls and
                    // reporting false.
                    response?.let {
                        responseMessage = it.message
                        responseErrorCode = it.error_code
                        liveReturnHomeResult.value = it.isSuccess
                    } ?: kotlin.run {
                        responseMessage = null
                        responseErrorCode = null
                        liveReturnHomeResult.value = false
                    }
                }

                // error and failure lead to the same result, with the text stored as both message
                // and code.
                override fun error(strApiName: String, error: String?) {
                    Log.d(TAG, "error: $error")
                    liveIsFetching.value = false
                    responseMessage = error
                    responseErrorCode = error
                    liveReturnHomeResult.value = false
                }

                override fun failure(strApiName: String, message: String?) {
                    Log.d(TAG, "failure: $message")
                    liveIsFetching.value = false
                    responseMessage = message
                    responseErrorCode = message
                    liveReturnHomeResult.value = false                }
            })
    }

    /**
     * Resets every reason input to its starting value; since these live in the companion object, a
     * new ViewModel still sees the old choices until this runs.
     */
    fun clearSelectedReasons() {
        liveReasonErrorApartment.value = false
        liveReasonWrongApartment.value = false
        liveReasonNewChange.value = false
        liveReasonErrorDevice.value = false
        liveReasonOther.value = ""
    }

    /**
     * Each checked reason adds its localised text followed by ";". With the first and last flags
     * checked this gives "A;D;" (the trailing ";" stays). With none checked it gives "".
     * A non-blank liveReasonOther is added last in the same way.
     */
    private fun getReturnReasons() : String {
        var returnReasons = ""

        if (liveReasonErrorApartment.value==true) {
            returnReasons += "${activity.resources.getString(R.string.reason_error_apartment)};"
        }
        if (liveReasonWrongApartment.value==true) {
            returnReasons += "${activity.resources.getString(R.string.reason_wrong_apartment)};"
        }
        if (liveReasonNewChange.value==true) {
            returnReasons += "${activity.resources.getString(R.string.reason_new_change)};"
        }
        if (liveReasonErrorDevice.value==true) {
            returnReasons += "${activity.resources.getString(R.string.reason_error_device)};"
        }
        // Read once so the blank check and the appended text use the same value; "  " is skipped,
        // while " x " is added with its spaces as " x ;".
        val otherReason = liveReasonOther.value
        if (!otherReason.isNullOrBlank()) {
            returnReasons += "$otherReason;"
        }

        return returnReasons
    }

    /**
     * Both token getters need activity to be set; the access token is declared non-null, while the
     * home token may be null.
     */
    private fun getAccessToken(): String {
        return AppTokenManager.getInstance().getAccessToken(activity)
    }

    private fun getHomeToken(): String? {
        return AppTokenManager.getInstance().getHomeToken(activity)
    }

    /**
     * Companion values are shared by every instance and created on first use; each flag starts as
     * false and liveReasonOther starts as an empty string.
     */
    companion object {

        // reasons
        val liveReasonErrorApartment: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
        val liveReasonWrongApartment: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
        val liveReasonNewChange: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
        val liveReasonErrorDevice: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
        val liveReasonOther: MutableLiveData<String> by lazy { MutableLiveData<String>().apply { value = "" } }
        /**
         * This class never reads or writes it; it starts at ACCEPT_TRANSFER.
         */
        var currentScreen: BaseReturnHomeScreen.ScreenType = BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER
    }
}
