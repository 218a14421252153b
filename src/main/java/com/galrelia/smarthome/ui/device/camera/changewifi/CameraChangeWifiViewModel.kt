/*
 * Runs a camera Wi-Fi change and reports its outcome through two channels. changeWifiForCam
 * collects the repository flow and passes each response to the callback on the main thread. The
 * camera's final result arrives later as an MQTT JSON message, which handleMQTTMessage posts to
 * waitingCamResponseLive. waitingCameraResponse posts false to the same LiveData after a timeout,
 * so cancelling its Job keeps a late false from following a real answer.
 */
package com.galrelia.smarthome.ui.device.camera.changewifi

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.network.api.BaseCamResponse
import com.galrelia.smarthome.ui.device.camera.network.api.CameraApiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CameraChangeWifiViewModel : ViewModel() {

    fun changeWifiForCam(device: DeviceEntity, ssid: String, password: String, onCollect: (BaseCamResponse<Any>) -> Unit) {
        viewModelScope.launch {
            CameraApiRepository.changeWifiForCam(device, ssid, password).onStart {

            }.collect {
                if (it.success) {
                    // On success the callback is held back 10 seconds; failures are passed on at
                    // once.
                    delay(10000)
                }
                withContext(Dispatchers.Main) {
                    onCollect(it)
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // MQTT Message

    val waitingCamResponseLive = MutableLiveData<Boolean>()   // change wifi device status (true: success, false: fail)

    fun handleMQTTMessage(data: String) {
        viewModelScope.launch {
            try {
                val jsonObject = JSONObject(data)
                val type = jsonObject.getString("type")
                if (type == "camera_change_wifi") {
                    // Any status other than success counts as failure.
                    waitingCamResponseLive.postValue(jsonObject.getJSONObject("data").getString("change_wifi_status") == "success")
                }
            } catch (ex: Exception) {
                Log.e("CameraChangeWifiViewModel", "onMessageEvent - ex : ${ex}")
                // Malformed JSON or a missing type, data or status key also posts false.
                waitingCamResponseLive.postValue(false)
            }
        }
    }

    fun waitingCameraResponse(timeout: Long): Job {
        return viewModelScope.launch {
            try {
                // Cancelling the Job here lands in the catch, which only logs it, so no false is
                // posted.
                delay(timeout)
                Log.i("CameraChangeWifiViewModel", "countDown - done")
                waitingCamResponseLive.postValue(false)
            } catch (ex: Throwable) {
                Log.e("CameraChangeWifiViewModel", "countDown - error : ${ex.message}")
            }
        }
    }

}
