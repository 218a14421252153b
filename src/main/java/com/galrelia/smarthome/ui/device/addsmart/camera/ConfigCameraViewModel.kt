/*
 * Sends Wi-Fi and cloud settings to a camera over a raw TCP socket on the local network, then
 * reports whether onboarding worked. configCamera builds one tagged payload from a CameraConfig
 * and writes it to the host and port. It reads the reply and posts a Boolean through
 * sendConfigCameraResult. A connect or I/O failure retries once against a fallback host.
 * Separately, checkCameraStatus asks the cloud API whether the device is online, and
 * handleMQTTMessage raises onBoardResultEvent when an MQTT message reports the camera online.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.net.TrafficStats
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galrelia.smarthome.service.model.device.camera.CameraConfig
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusRequest
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.ui.device.camera.network.api.CameraApiRepository
import com.galrelia.smarthome.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onStart

class ConfigCameraViewModel : ViewModel() {
    private val _resultObs = MutableLiveData<Boolean>()
    /**
     * Public view of _resultObs; it gets a value only when configCamera decides, at its end, to
     * post one.
     */
    var sendConfigCameraResult: LiveData<Boolean>? = _resultObs

    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    val TIMEOUT_SOCKET = 5000
    private var onBoardJob: Job? = null
    /**
     * Set once the fallback host has been tried and never cleared, so the fallback retry happens
     * at most once per ViewModel instance.
     */
    private var hasTryOldConfig = false


    private var isTrustDevice = MutableLiveData<Boolean>()

    /**
     * Only ever receives true; handleMQTTMessage posts nothing when the camera is not reported
     * online.
     */
    var onBoardResultEvent = MutableLiveData<Boolean>()

    fun configCamera(wifiConfigData: CameraConfig) {
        onBoardJob = viewModelScope.launch(Dispatchers.IO) {
            val ssid: String? = wifiConfigData.nameOfWifi
            val password: String? = wifiConfigData.password
            val security = wifiConfigData.security
            var params = ""
            var signature = ""
            var magic_number = ""
            var cloud_ip = ""
            var cloud_port = ""
            var webrtc_sig_server_ip = ""
            var webrtc_sig_server_port = ""
            var webrtc_roomid = ""
            var response = ""
            var isConfigSuccess = false
            var host = wifiConfigData.host

            // Missing camera settings become empty strings, so their tags are still sent, just
            // empty; ssid and password are not defaulted, so a null one is written as the text
            // null.
            signature = wifiConfigData.deviceEntity?.configCamera?.signature ?: ""
            magic_number = wifiConfigData.deviceEntity?.configCamera?.magic_number ?: ""
            cloud_ip = wifiConfigData.deviceEntity?.configCamera?.cloud_ip ?: ""
            cloud_port = wifiConfigData.deviceEntity?.configCamera?.cloud_port ?: ""
            webrtc_sig_server_ip = wifiConfigData.deviceEntity?.configCamera?.webrtc_sig_server_ip ?: ""
            webrtc_sig_server_port = wifiConfigData.deviceEntity?.configCamera?.webrtc_sig_server_port ?: ""
            webrtc_roomid = wifiConfigData.deviceEntity?.configCamera?.webrtc_roomid ?: ""
            // The payload is one line with no terminator: the POST word, the data block, then the
            // signature after the closing data tag.
            params = "POST <data>" +
                    "<ssid>" + ssid + "</ssid>" +
                    "<password>" + password + "</password>" +
                    "<magic_number>" + magic_number + "</magic_number>" +
                    "<cloud_ip>" + cloud_ip + "</cloud_ip>" +
                    "<cloud_port>" + cloud_port + "</cloud_port>" +
                    "<security>" + security + "</security>" +
                    "<webrtc_sig_server_ip>" + webrtc_sig_server_ip + "</webrtc_sig_server_ip>" +
                    "<webrtc_sig_server_port>" + webrtc_sig_server_port + "</webrtc_sig_server_port>" +
                    "<webrtc_roomid>" + webrtc_roomid + "</webrtc_roomid>" +
                    "</data>" +
                    "<signature>" + signature + "</signature>"

            // Wi-Fi password and signature are masked in the log
            LogUtils.d(
                "CameraConfigViewModel", "params: ${
                    params.replace("<password>$password</password>", "<password>***</password>")
                        .replace("<signature>$signature</signature>", "<signature>***</signature>")
                }"
            )

            val socket = Socket()
            try {
                // Tags this thread's socket traffic for Android network statistics, using the
                // thread id as the tag.
                TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
                socket.connect(
                    InetSocketAddress(
                        InetAddress.getByName(host),
                        wifiConfigData.port
                    ), TIMEOUT_SOCKET
                )
                val out = BufferedWriter(
                    OutputStreamWriter(
                        socket.getOutputStream(),
                        "UTF8"
                    )
                )
                out.write(params)
                out.flush()
                // Lines are read until end of stream or the first empty line and joined without
                // separators, e.g. "HTTP/1.1 200 OK" followed by "" gives "HTTP/1.1 200 OK".
                val inputStream = BufferedReader(InputStreamReader(socket.getInputStream()))
                var outputVin = inputStream.readLine()
                while (!outputVin.isNullOrEmpty()) {
                    response += outputVin
                    outputVin = inputStream.readLine()
                }
                inputStream.close()
                LogUtils.d("CameraConfigViewModel - response: $response")
                // Reached only when connect, write and read all finished without an exception.
                isConfigSuccess = handleResponse(response)
            } catch (e: Exception) {
                LogUtils.d("CameraConfigViewModel - exception: $e")
                e.printStackTrace()
                // Retry once against the camera's fallback host
                if (!hasTryOldConfig) {
                    // The copy keeps the other settings and only swaps the host; the recursive
                    // call launches a new job that replaces onBoardJob, and this job returns
                    // without posting anything.
                    val oldConfigData = wifiConfigData.copy()
                    oldConfigData.host = SelectConnectCameraFragment.HOST_OLD_CAMERA
                    hasTryOldConfig = true
                    configCamera(oldConfigData)
                    return@launch
                }
            } finally {
                socket.close()
            }

            // Posts on success, or on any outcome once the fallback has been tried; if the first
            // host answers without success before any fallback, nothing is posted.
            if (isConfigSuccess || hasTryOldConfig) {
                LogUtils.d("CameraConfigViewModel: $isConfigSuccess")
                _resultObs.postValue(isConfigSuccess)
            }
        }
    }

    /**
     * Plain text match: "HTTP/1.1 200 OK" gives true, an empty reply gives false, and any reply
     * containing 200 or OK anywhere also counts as success.
     */
    private fun handleResponse(res: String): Boolean {
        if (res.isEmpty()) return false
        return (res.contains("200") || res.contains("OK"))
    }
    /**
     * Cancels the running send job and sets sendConfigCameraResult to null, so later reads of it
     * get nothing while _resultObs stays.
     */
    fun cancelOnBoardCamera() {
        onBoardJob?.cancel()
        onBoardJob = null
        sendConfigCameraResult = null
    }

    /**
     * Calls onResult on the main thread once per value the repository flow emits; the device
     * counts as online only when the first entry of data has status ONLINE, so empty or missing
     * data gives false.
     */
    fun checkCameraStatus(
        accessToken: String,
        checkDeviceStatusRequest: CheckDeviceStatusRequest,
        onResult: (Boolean) -> Unit
    ) {


        viewModelScope.launch {
            CameraApiRepository.checkDeviceStatus(accessToken, checkDeviceStatusRequest)
                .onStart {

                }.collect {
                    val status = it.data?.firstOrNull()?.status == "ONLINE"
                    withContext(Dispatchers.Main) {
                        onResult(status)
                    }

                }
        }
    }

    /**
     * Parses the MQTT JSON with Gson and checks its valuesHash map: a status of ONLINE yields
     * true, while a missing or empty map or an absent status key yields false.
     */
    fun handleMQTTMessage(data: String) {
        viewModelScope.launch {
            val lightEventData = Gson().fromJson(data, MqttNoGwInfo::class.java)
            val configCameraSuccess = when (lightEventData.valuesHash.isNullOrEmpty()) {
                true -> {
                    false

                }
                false -> {
                    if (lightEventData.valuesHash!!.containsKey("status")) {
                        "ONLINE" == lightEventData.valuesHash!!["status"]
                    } else false
                }
            }

            if (configCameraSuccess) {
                onBoardResultEvent.postValue(configCameraSuccess)
            }
        }
    }

}
