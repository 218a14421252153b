/*
 * Signs the user out and makes a few account-server requests, all on behalf of one activity.
 * Logout reads the stored push token and sends a logout request carrying the refresh token and an
 * "ANDROID-" device id. Whatever the server answers, it then wipes local state: tables,
 * preferences, the MQTT link, push identifiers and services. Finally it returns to the login
 * screen. getMqttServer and setLanguageUser record their calls in mapTask, which stopAllCaller
 * walks to cancel pending ones. The access token is read lazily and kept, so it is the value
 * stored on first use.
 */
package com.galrelia.smarthome.service.vm.account

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.openid.LogoutRequest
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest
import com.galrelia.smarthome.service.model.openid.UserFirebaseRequest
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.login.LoginActivity
import com.galrelia.smarthome.ui.toast.ToastQueue
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.NightModeHelper
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.network.ScanOpenHabIP
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.quavidex.mqttservice.MQTTServiceCommand
import retrofit2.Call
import java.io.IOException

class AccountRepo (val activity: FragmentActivity){
     /**
      * Set to true by both clearing paths; postValue lets this happen from any thread, including
      * network callbacks.
      */
     val actionLogout = MutableLiveData<Boolean>()
     /**
      * Read once on first access and reused for every later request from this instance.
      */
     private val token : String by lazy {
        AppTokenManager.getInstance().getAccessToken(activity)
    }
     private val mNightModeHelper by lazy {
        NightModeHelper(activity)
    }
     /**
      * Holds outgoing calls so stopAllCaller can cancel them; as a set, adding the same call twice
      * keeps one entry.
      */
     private val mapTask: MutableSet<Call<Any>> by lazy { HashSet() }
     internal val mGson by lazy { Gson() }

    /**
     * Uses the push token cached under "firebase" rather than asking Firebase, falling back to an
     * empty token when none is stored.
     */
    fun doLogout(){
       val firebaseToken = PreferencesUtiles.getSpString(activity, "firebase","")
       handleLogout(firebaseToken)
    }

    /**
     * Fetches the instance token asynchronously; on failure logout still proceeds, just without a
     * token.
     */
    private fun getFirebaseToken() {
        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Firebase", "getInstanceId failed", task.exception)
                handleLogout("")
                return@addOnCompleteListener
            }
            val token = task.result?.token ?: ""
            handleLogout(token)
        }
    }

    /**
     * Stops mDNS discovery before calling the server. Only the success path also removes the push
     * registration; error and failure go straight to clearing local data.
     */
    private fun handleLogout(firebaseToken: String) {
        LogUtils.d("Firebase:$firebaseToken")
        val refreshToken = AppTokenManager.getInstance().getRefreshToken(activity)
        val androidId = AppUtils.getAndroidId(activity)
        ScanOpenHabIP.getInstance().stopDiscoveryService()
        ScanOpenHabIP.getInstance().releaseMulticastDNS()
        // Must match the id built in handleRemoveAllFirebaseServer, e.g. an Android id "abc123"
        // gives "ANDROID-abc123" in both requests.
        val deviceID = "ANDROID-$androidId"
        val logoutRequest =
            LogoutRequest(refreshToken, firebaseToken, deviceID)
        val call = ApiUtils.getUserServiceOauth2().logout(logoutRequest)
        ApiCallListener.callApiUat(activity, call, "Logout",
            object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    handleRemoveAllFirebaseServer()
                    handleClearData()
                }

                override fun error(strApiName: String, error: String) {
                    // A finishing activity skips clearing, because clearing uses it as a context
                    // and starts a new screen.
                    if (activity.isFinishing) {
                        return
                    }
                    handleClearData()
                }

                override fun failure(strApiName: String, error: String) {
                    if (activity.isFinishing) {
                        return
                    }
                    handleClearData()
                }

                // After a token refresh the whole logout runs again, rereading the refresh token
                // from AppTokenManager but reusing the same push token.
                override fun refreshTokenCompleted(strApiName: String) {
                    if ("Logout" == strApiName) {
                        handleLogout(firebaseToken)
                    }
                }
            })
    }

    /**
     * Fire-and-forget: launched on GlobalScope so it is not tied to the activity; any exception
     * from the blocking call is swallowed.
     */
    private fun handleRemoveAllFirebaseServer(){
        if (activity.isFinishing) {
            return
        }
        val userData: UserData? = UserPreferencesUtils.getUserData(activity)
        if (null != userData) {
            // A user with no username is sent with an empty name.
            val firebaseRequest =
                UserFirebaseRequest(
                    userData.username
                        ?: "", "ANDROID-" + AppUtils.getAndroidId(activity)
                )
            val userCall = ApiUtils.getUserServiceOauth2()
                .removeFirebaseToken(firebaseRequest)
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        userCall.execute()
                    } catch (e: Exception) {
                        // best effort: a failed removal is ignored
                    }
                }
            }
        }
    }

    /**
     * Clears local state without contacting the server, in this order: notify observers, reset the
     * dashboard flag, drop tables, disconnect MQTT, clear preferences, stop services, then open
     * login.
     */
    private fun attemptLogout() {
        actionLogout.postValue(true)
        DashboardActivity.isMqttDashBoardConnected = false
        activity.application?.let { DeleteTableService.deleteAllTable(it) }
        MQTTServiceCommand.disconnect(activity)
        PreferencesUtiles.removeAllPref(activity)
        stopAllServices()
        jumpToLogin()
    }

    /**
     * Finishing the current activity after starting login keeps Back from returning to it.
     */
    private fun jumpToLogin() {
        val intent = Intent(activity.applicationContext,
            LoginActivity::class.java)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Instance id deletion is blocking network I/O, so it runs on Dispatchers.IO; an IOException
     * is only logged, so the singleton service is still stopped.
     */
    private fun stopAllServices() {
        activity.lifecycleScope.launch {
            coroutineScope {
                withContext(Dispatchers.IO) {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    AppUtils.stopSingletonService(activity)
                }
            }
        }

    }

    /**
     * Only the Firebase identifier deletion runs in the background; every step after the launch
     * block runs synchronously on the caller's thread.
     */
    private fun handleClearData() {
        GlobalScope.launch {
            withContext(Dispatchers.IO){
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Runs after the instance id deletion above finishes, since both withContext blocks
            // are sequential in one coroutine.
            withContext(Dispatchers.Default){
                FirebaseInstallations.getInstance().delete()
            }
        }
        AppTokenManager.getInstance().setAccountRole(activity, null)
        actionLogout.postValue(true)
        DashboardActivity.isMqttDashBoardConnected = false
        MQTTServiceCommand.disconnect(activity)
        // Resets the account type so the next sign-in starts from a normal account.
        AppTokenManager.getInstance().setTypeAccount(activity,"ACCOUNT_TYPE_NORMAL")
        // Casts to SmartApplication; any other Application class would throw ClassCastException
        // here.
        activity.application?.let { (it as SmartApplication).setShownOtaUpdate(false) }
        activity.application?.let { DeleteTableService.deleteAllTable(it) }
        PreferencesUtiles.removeAllPref(activity)
        MqttStatusService.dispose()
        stopAllServices()
        // Navigation to login happens last, after all stored state has been removed.
        mNightModeHelper.restartActivityLogin()
        ToastQueue.getInstance().clearQueue()
    }

    /**
     * Skips calls that report being executed or already canceled and cancels the rest.
     */
    fun stopAllCaller() {
        for (call in mapTask) {
            if (!call.isExecuted && !call.isCanceled) {
                call.cancel()
            }
        }
    }

    //region Network requests relate to Account server
    /**
     * Fetches the mqtt server account for the given gateway.
     */
    fun getMqttServer(gwId: String?, onResult: ((isOwner: Boolean, result: ResultOf<MqttAccountServer>) -> Unit)) {
        // A null gateway id is sent as an empty string.
        val call =
            ApiUtils.getDeviceService().getMqttServer(token, gwId ?: "")

        // Double cast through a star projection lets a typed call be stored in the Call<Any> set;
        // unchecked at runtime.
        @Suppress("UNCHECKED_CAST")
        mapTask.add(call as Call<*> as Call<Any>)

        ApiCallListener.callApi(
            activity,
            call,
            "MqttServer",
            object : ApiResponseListener<BaseResponse<MqttAccountServer>> {
                init {
                    mapTask - call
                }

                // isOwner is true only when the response carries data; a response without data
                // becomes a Failure with the server message, or an empty message.
                override fun success(strApiName: String?, response: BaseResponse<MqttAccountServer>?) {
                    if (response != null && response.data != null) {
                        onResult.invoke(true, ResultOf.Success(response.data!!))
                    } else {
                        onResult.invoke(false, ResultOf.Failure(response?.message ?: ""))
                    }
                }

                // Error and failure both report isOwner false with the message, or an empty string
                // when it is null.
                override fun error(strApiName: String?, error: String?) {
                    onResult.invoke(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(strApiName: String?, message: String?) {
                    onResult.invoke(false, ResultOf.Failure(message ?: ""))
                }
            })
    }

    /**
     * Sends only username, push token, device type and language; the other request fields are
     * null. A null callback drops the result.
     */
    fun setLanguageUser(
        username :String,
        firebaseToken :String,
        deviceType :String,
        lang :String,
        callback: ApiResponseListener<Void?>?): Call<Void> {
        val call=ApiUtils.getUserServiceOauth2()
            .changeLanguageUser(
                token,
                Oauth2LoginRequest(
                    username,null,firebaseToken,
                    null,null,null,
                    deviceType,lang))
        @Suppress("UNCHECKED_CAST")
        mapTask.add(call as Call<*> as Call<Any>)

        ApiCallListener.callApi(activity,call,"setLanguageUser",
            object : ApiResponseListener<Void?> {
                init {
                    mapTask - call
                }

                override fun success(strApiName: String?, response: Void?) {
                    callback?.success(strApiName,response)
                }

                override fun error(strApiName: String?, error: String?) {
                    callback?.error(strApiName,error)
                }

                override fun failure(strApiName: String?, message: String?) {
                    callback?.failure(strApiName,message)
                }
            })
        // Returned so the caller can cancel or inspect the call itself.
        return call
    }

    /**
     * Save the new updated mqtt account information.
     * */
    suspend fun saveMqttAcc(data: MqttAccountServer?) {
        // A null account is ignored and nothing is saved.
        data?: return

        // Serializes to JSON off the main thread; the suspend function returns only after the
        // value is stored.
        coroutineScope {
            withContext(Dispatchers.Default){
                AppTokenManager.getInstance().setMqttAccServer(activity, mGson.toJson(data))
            }
        }
    }

    //endregion
}
