/*
 * Sends Wi-Fi and cloud settings to a camera over a TCP socket on an IO coroutine and publishes
 * whether the camera accepted them. configCamera writes one tagged POST string built from a
 * CameraConfig, reads the reply and judges it with handleResponse. On an exception or a rejected
 * reply it relaunches once against SelectConnectCameraFragment.HOST_OLD_CAMERA, guarded by
 * hasTryOldConfig. Only the final outcome reaches _resultObs, which is exposed as
 * sendConfigCameraResult.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.app.Activity
import android.net.TrafficStats
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.model.device.camera.CameraConfig
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.encryption.EncryptionUtil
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

class AddCameraViewModel : ViewModel() {
    /**
     * Holds only the latest launch; a retry reassigns it, so a cancel after a retry targets the
     * retry.
     */
    private var onBoardJob: Job? = null
    /**
     * Connect timeout in milliseconds (5000); it does not bound the later reads.
     */
    val TIMEOUT_SOCKET = 5 * 1000

    private val _resultObs = MutableLiveData<Boolean>()
    var isTrustDevice = MutableLiveData<String>()

    private val encryptionUtil: EncryptionUtil by lazy {
        EncryptionUtil(EncryptionUtil.ENCRYPTION_TYPE.AES)
    }

    var sendConfigCameraResult: LiveData<Boolean>? = _resultObs
    /**
     * Set just before the single retry and never reset here, so one fallback attempt at most
     * happens per ViewModel.
     */
    private var hasTryOldConfig = false

    fun checkTrustCamera(mActivity: Activity, serial: String) {
        DeviceTrustService(mActivity).checkCameraDevice(serial) {
            // postValue lets the callback deliver from any thread.
            isTrustDevice.postValue(it)
        }
    }

    fun configCamera(config: CameraConfig) {
        onBoardJob = viewModelScope.launch(Dispatchers.IO) {
            val nameOfWifi = config.nameOfWifi
            val password = config.password
            val security = config.security

            // Each field becomes an empty string when deviceEntity or configCamera is null, so
            // that tag is sent empty.
            val signature = config.deviceEntity?.configCamera?.signature ?: ""
            val magicNumber = config.deviceEntity?.configCamera?.magic_number ?: ""
            val cloudIp = config.deviceEntity?.configCamera?.cloud_ip ?: ""
            val cloudPort = config.deviceEntity?.configCamera?.cloud_port ?: ""
            val webrtcSigServerIp = config.deviceEntity?.configCamera?.webrtc_sig_server_ip ?: ""
            val webrtcSigServerPort =
                config.deviceEntity?.configCamera?.webrtc_sig_server_port ?: ""
            val webrtcRoomId = config.deviceEntity?.configCamera?.webrtc_roomid ?: ""

            // The signature tag follows the closing data tag, and no newline is appended.
            val params =
                "POST <data><ssid>$nameOfWifi</ssid><password>$password</password><magic_number>$magicNumber</magic_number><cloud_ip>$cloudIp</cloud_ip><cloud_port>$cloudPort</cloud_port><security>$security</security><webrtc_sig_server_ip>$webrtcSigServerIp</webrtc_sig_server_ip><webrtc_sig_server_port>$webrtcSigServerPort</webrtc_sig_server_port><webrtc_roomid>$webrtcRoomId</webrtc_roomid></data><signature>$signature</signature>"
            // the Wi-Fi password is masked in the log
            LogUtils.d(
                "CameraConfigViewModel",
                "params: " + params.replace("<password>$password</password>", "<password>***</password>")
            )

            var response = ""
            var isSuccess = false
            var socket: Socket? = null

            try {
                val threadId = Thread.currentThread().id
                TrafficStats.setThreadStatsTag(threadId.toInt())

                socket = Socket()

                val socketAddress = InetSocketAddress(
                    InetAddress.getByName(config.host),
                    config.port
                )
                socket.connect(socketAddress, TIMEOUT_SOCKET)

                val out = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), "UTF8"))
                out.write(params)
                out.flush()
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                // read until an empty line or the end of the stream
                var char: String? = reader.readLine()
                // Lines are joined without separators, so "HTTP/1.1 200" then "OK" become
                // "HTTP/1.1 200OK".
                while (!char.isNullOrEmpty()) {
                    response += char
                    char = reader.readLine()
                }
                reader.close()
                LogUtils.d("CameraConfigViewModel - response: $response")
                isSuccess = handleResponse(response)
            } catch (ex: Exception) {
                LogUtils.d("CameraConfigViewModel - exception: $ex")
                ex.printStackTrace()
                // The retry runs as a new launch on a copy with the host replaced, and
                // return@launch skips the posting below so only the retry reports; finally still
                // closes this socket.
                if (!hasTryOldConfig) {
                    //try again with the old config
                    val newConfig = config.copy()
                    newConfig.host = SelectConnectCameraFragment.HOST_OLD_CAMERA
                    hasTryOldConfig = true
                    configCamera(newConfig)
                    return@launch
                }
            } finally {
                try {
                    socket?.close()
                } catch (ignored: Exception) {
                }
            }

            // Handles a reply that arrived but was judged a failure on the first attempt.
            if (!isSuccess && !hasTryOldConfig) {
                //try again with the old config
                val newConfig = config.copy()
                newConfig.host = SelectConnectCameraFragment.HOST_OLD_CAMERA
                hasTryOldConfig = true
                configCamera(newConfig)
                return@launch
            }

            // Once the check above is passed, this holds in every case, so a failed retry posts
            // false.
            if(isSuccess || !isSuccess && hasTryOldConfig) {
                LogUtils.d("CameraConfigViewModel: $isSuccess")
                _resultObs.postValue(isSuccess)
            }
        }
    }

    /**
     * Any "200" or "OK" substring counts as success, and an empty reply counts as failure.
     */
    private fun handleResponse(res: String): Boolean {
        if (res.isEmpty()) return false
        return (res.contains("200") || res.contains("OK"))
    }

    /**
     * Cancelling does not interrupt the blocking socket calls, so a running attempt may still post
     * to _resultObs.
     */
    fun cancelOnBoardCamera() {
        onBoardJob?.cancel()
        onBoardJob = null
        sendConfigCameraResult = null

    }
}
