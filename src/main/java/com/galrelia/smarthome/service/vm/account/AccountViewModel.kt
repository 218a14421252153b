/*
 * Runs account actions for a screen: logout, fetching the MQTT account server, and sending the
 * user's language to the server. initRepo must run first with a non-null activity, because each
 * action checks the repository or the weakly held activity and does nothing without them. Results
 * reach the UI through LiveData: mqttAccServer carries the server lookup, and
 * registerLanguageChangeCallback reports whether the language change succeeded. A pending language
 * request is cancelled when the view model is cleared.
 */
package com.galrelia.smarthome.service.vm.account

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.service.vm.BaseViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.UserPreferencesUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import retrofit2.Call

class AccountViewModel(application: Application) : BaseViewModel(application) {

    internal var mAccountRepo: AccountRepo? = null

    /**
     * Weak, so the view model does not keep a destroyed activity alive.
     */
    internal var mActivity: WeakReference<FragmentActivity>? = null

    internal var mqttAccount = MutableLiveData<ResultOf<MqttAccountServer>>()

    /**
     * Read-only view of mqttAccount for observers, while code in this module can still post to it.
     */
    val mqttAccServer: LiveData<ResultOf<MqttAccountServer>> = mqttAccount

    private var changeSettingCallback = MutableLiveData<Boolean>()

    /**
     * Kept so cancelLanguageApi can cancel the request in flight.
     */
    private var languageUserApi: Call<Void>? = null

    fun registerLanguageChangeCallback() = changeSettingCallback

    override fun initRepo(activity: FragmentActivity?) {
        // A null activity leaves any earlier repository and activity in place.
        if (activity == null) return
        mAccountRepo = AccountRepo(activity)
        mActivity = WeakReference(activity)
    }
    override fun onCleared() {
        cancelLanguageApi()
        super.onCleared()
    }

    fun actionLogout(): LiveData<Boolean>? = mAccountRepo?.actionLogout

    fun doLogout() {
        mAccountRepo?.doLogout()
    }

    fun getMqttAccServer(ownerName: String?) {
        if (mAccountRepo == null) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                mActivity?.get()?.let {
                    // A null owner name is stored as an empty gateway password, but getMqttServer
                    // still receives the raw value.
                    val ownerPass = ownerName ?: ""
                    AppTokenManager.getInstance().setGatewayPw(it, ownerPass)
                    MqttStatusService.startCheckStatus(it)
                }
                // Every result is posted, whether success or failure; a success is also saved
                // through doSaveAccMqttServer.
                mAccountRepo?.getMqttServer(ownerName) { isFailure, result ->
                    if (result is ResultOf.Success) {
                        doSaveAccMqttServer(result.value)
                    }
                    mqttAccount.postValue(result)
                }
            }
        }
    }

    fun changeLanguageUser(currentLang: String) {
        val activity = mActivity?.get() ?: return
        val userDb = UserPreferencesUtils.getUserData(activity)
        // With no stored user, no request is sent and the callback never fires.
        if (userDb != null) {
            languageUserApi = mAccountRepo?.setLanguageUser(
                userDb.username, userDb.firebaseTokens?.firebaseToken ?: "",
                userDb.firebaseTokens?.deviceType ?: "", currentLang,
                object : ApiResponseListener<Void?> {
                    override fun success(strApiName: String?, response: Void?) {
                        mActivity?.get()?.let {
                            // Success clears the must-request flag; the error and failure paths
                            // set it instead, so the change stays pending.
                            UserPreferencesUtils.setMustRequestChangeLanguage(it, false)
                            changeSettingCallback.postValue(true)
                        }
                    }

                    override fun error(strApiName: String?, error: String?) {
                        mActivity?.get()?.let {
                            UserPreferencesUtils.setMustRequestChangeLanguage(it, true)
                            changeSettingCallback.postValue(false)
                        }
                    }

                    override fun failure(strApiName: String?, message: String?) {
                        mActivity?.get()?.let {
                            UserPreferencesUtils.setMustRequestChangeLanguage(it, true)
                            changeSettingCallback.postValue(false)
                        }
                    }

                })
        }
    }

    fun cancelLanguageApi() {
        languageUserApi?.cancel()
        // Set to null, so a later cancel does nothing.
        languageUserApi = null

    }

    internal fun doSaveAccMqttServer(mqttServer: MqttAccountServer) {
        viewModelScope.launch {
            // Runs in viewModelScope, whose default dispatcher is the main thread, whatever thread
            // the result callback arrives on.
            mAccountRepo?.saveMqttAcc(mqttServer)
        }
    }
}
