/*
 * Verifies a handover OTP against the deployment service and exposes the outcome as LiveData for a
 * screen to observe. The caller must set activity and otpValue before sendHandoverVerifyOtp runs,
 * because the token lookup and the request body read them. liveIsFetching blocks overlapping
 * requests and is cleared in every listener callback. responseMessage and responseErrorCode are
 * filled before liveIsTransferResultSuccess changes, so observers see details that match the
 * result.
 */
package com.galrelia.smarthome.service.vm.deploy

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.DeploymentApiService
import com.galrelia.smarthome.service.model.deploy.HandoverVerifyOtpResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseUserReceiveScreen

class UserReceiveViewModel : ViewModel() {

  private val TAG = this.javaClass.simpleName
  private val API_HANDOVER_VERIFY_OTP = "handover verify otp"

  /**
   * The JVM setter is renamed so that it does not clash with the explicit setActivity method,
   * which has the same signature.
   */
  @set:JvmName("activityValue")
  lateinit var activity: Activity
  fun setActivity(activity: Activity) { this.activity = activity }

  var homeName: String? = null
  var homeToken: String? = null
  var projectName: String? = null
  var transfererPhoneNo: String? = null
  var emailSender: String? = null
  var phoneSender: String? = null
  var transfererAcccount: String? = null
  var address: String? = null
  var otp: String? = null
  var otpValue: String? = null


  /**
   * This is read once, on first access, so activity must be set by then; later requests reuse this
   * same token.
   */
  private val accessToken: String by lazy {
    AppTokenManager.getInstance()
      .getAccessToken(activity)
  }

  val apiService: DeploymentApiService
    get() {
      return ApiUtils.getDeploymentService()
    }


  val liveIsFetching: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
  val liveIsTransferResultSuccess: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
  var responseMessage: String? = null
  var responseErrorCode: String? = null

  /**
   * Sends the entered otp together with the stored otpValue, so otpValue must be non-null when
   * this is called or the !! throws.
   */
  fun sendHandoverVerifyOtp(otp: String) {
    LogUtils.d(TAG, "sendHandoverVerifyOtp: ")
    // Ignore the request while another one is in flight
    if (liveIsFetching.value == true) {
      return
    }
    liveIsFetching.value = true
    ApiCallListener.callApi(
      activity,
      apiService.handoverVerifyOtp(
        accessToken, RequestBody(this.otpValue!!, otp)
      ),
      API_HANDOVER_VERIFY_OTP,
      object : ApiResponseListener<HandoverVerifyOtpResponse> {
        override fun success(
          strApiName: String,
          response: HandoverVerifyOtpResponse?
        ) {
          liveIsFetching.value = false
          // A null response only clears the fetching flag and posts no result.
          response?.let {
            LogUtils.d(
              TAG, "success: code ${it.code},data ${it.data}, success ${it.isSuccess},msg ${it.message}")
            try {
              // Success needs both a 200 code and isSuccess. For example, code 200 with isSuccess
              // false goes to the failure branch with the server's message and error_code.
              if (it.code == 200 && it.isSuccess) {
                LogUtils.d(TAG, "success: true")
                liveIsTransferResultSuccess.value = true
              } else {
                responseMessage = it.message
                responseErrorCode = it.error_code
                liveIsTransferResultSuccess.value = false
              }
            } catch (exception: Exception) {
              exception.printStackTrace()
              responseMessage = exception.message
              responseErrorCode = null
              liveIsTransferResultSuccess.value = false
            }
            finally { }
          }
        }

        override fun error(strApiName: String, error: String?) {
          liveIsFetching.value = false
          // A null error becomes the text "null" through toString.
          responseMessage = error.toString()
          responseErrorCode = null
          liveIsTransferResultSuccess.value = false
        }

        override fun failure(strApiName: String, message: String?) {
          liveIsFetching.value = false
          responseMessage = message.toString()
          responseErrorCode = null
          liveIsTransferResultSuccess.value = false
        }

      })
  }

  /**
   * keyCheckOtp carries the view model's otpValue, and otpValue carries the otp argument.
   */
  class RequestBody(
    var keyCheckOtp: String,
    var otpValue: String
  )

  private fun sendRequestForOtp() {
  }


  /**
   * This is shared by all instances, so the chosen screen stays the same across view model
   * instances; it starts at ACCEPT_TRANSFER.
   */
  companion object {
    var currentScreen: BaseUserReceiveScreen.ScreenType =
      BaseUserReceiveScreen.ScreenType.ACCEPT_TRANSFER
  }

}
