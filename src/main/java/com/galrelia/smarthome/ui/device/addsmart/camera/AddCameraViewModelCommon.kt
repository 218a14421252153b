/*
 * Sends Wi-Fi and cloud settings to a camera over a plain TCP socket and reports whether the
 * device accepted them, and separately checks whether a camera serial is trusted. checkTrustCamera
 * asks DeviceTrustService about a serial and publishes the answer through onCheckTrust.
 * configCamera builds a tagged text payload from CameraConfig and its device's configCamera
 * fields, writes it to the socket, reads the reply and posts a Boolean through
 * sendConfigCameraResult. If any step throws, it retries once against
 * SelectConnectCameraFragment.HOST_OLD_CAMERA, guarded by hasTryOldConfig. cancelOnBoardCamera
 * cancels whichever job is current.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.app.Activity
import android.app.Application
import android.net.TrafficStats
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.adddevice.DeviceTrustService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.camera.CameraConfig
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

class AddCameraViewModelCommon(mApplication: Application) : AndroidViewModel(mApplication) {
    /**
     * Connect timeout in milliseconds; it bounds only Socket.connect, since no read timeout is set
     * on the socket.
     */
    val TIMEOUT_SOCKET = 5000
    private val _resultObs = MutableLiveData<Boolean>()
    /**
     * Written by checkTrustCamera's callback and exposed to callers only as the read-only
     * onCheckTrust.
     */
    private var isTrustDevice = MutableLiveData<Boolean>()
    private val encryptionUtil: EncryptionUtil by lazy {
        EncryptionUtil(EncryptionUtil.ENCRYPTION_TYPE.AES)
    }
    var sendConfigCameraResult: LiveData<Boolean>? = _resultObs
    private var onBoardJob: Job? = null
    var onCheckTrust : LiveData<Boolean> = isTrustDevice
    /**
     * Set before the fallback attempt, so a failure on the old host ends with a false result
     * instead of another retry; nothing clears it, so later calls on this instance get no
     * fallback.
     */
    private var hasTryOldConfig: Boolean = false
    /**
     * Only DeviceZigbeeCode.Success publishes true; Unknown and every other code publish false.
     */
    fun checkTrustCamera(mActivity: Activity, serial: String) {
        val service = DeviceTrustService(mActivity)
        service.checkDevice(serial) {
            when (it) {
                DeviceTrustService.DeviceZigbeeCode.Success -> {
                    isTrustDevice.value = true
                }
                DeviceTrustService.DeviceZigbeeCode.Unknown -> {
                    isTrustDevice.value = false
                }
                else -> isTrustDevice.value = false
            }
        }
    }   
    fun configCamera(
       config: CameraConfig
    ) {
        // Runs on the IO dispatcher because connecting, writing and reading all block; the job is
        // kept so cancelOnBoardCamera can cancel it.
        onBoardJob = viewModelScope.launch(Dispatchers.IO) {
            val ssid = config.nameOfWifi
            val password: String = config.password
            val security: String = config.security
            val device: DeviceEntity? = config.deviceEntity
            // A missing device or configCamera turns each field into an empty string, so the
            // payload still carries every tag, only empty.
            val signature: String = device?.configCamera?.signature ?: ""
            val magicNumber: String = device?.configCamera?.magic_number ?: ""
            val cloudIp: String = device?.configCamera?.cloud_ip ?: ""
            val cloudPort: String = device?.configCamera?.cloud_port ?: ""
            val webrtcSigServerIp: String = device?.configCamera?.webrtc_sig_server_ip ?: ""
            val webrtcSigServerPort: String = device?.configCamera?.webrtc_sig_server_port ?: ""
            val webrtcRoomId: String = device?.configCamera?.webrtc_roomid ?: ""
            // Build the config payload sent to the device
            val POST =
                ("POST <data><ssid>" + ssid + "</ssid>" +
                        "<password>" + password + "</password>" +
                        "<magic_number>" + magicNumber + "</magic_number>" +
                        "<cloud_ip>" + cloudIp + "</cloud_ip>" +
                        "<cloud_port>" + cloudPort + "</cloud_port>" +
                         "<security>" + security + "</security>" +
                        "<webrtc_sig_server_ip>" + webrtcSigServerIp + "</webrtc_sig_server_ip>" +
                        "<webrtc_sig_server_port>" + webrtcSigServerPort + "</webrtc_sig_server_port>" +
                        "<webrtc_roomid>" + webrtcRoomId + "</webrtc_roomid></data>" +
                        "<signature>" + signature + "</signature>")
            // The Wi-Fi password is masked in the log
             Log.i(
                 "CameraConfigViewModel",
                 "configCamera with params: " +
                         POST.replace("<password>" + password + "</password>", "<password>***</password>")
             )

            var response = ""
            var bw: BufferedWriter? = null
            var br: BufferedReader? = null
            var socket: Socket? = null
            var result = false
            try {
                val thread = Thread.currentThread()
                val tid = thread.id.toInt()
                // Tags sockets opened on this thread with its id, truncated to Int, so
                // TrafficStats can attribute the traffic.
                TrafficStats.setThreadStatsTag(tid)
                socket = Socket()
                socket.connect(
                    InetSocketAddress(
                        InetAddress.getByName(config.host),
                        config.port
                    ),
                    TIMEOUT_SOCKET
                )

                bw = BufferedWriter(
                    OutputStreamWriter(
                        socket.getOutputStream(),
                        "UTF8"
                    )
                )
                // The payload has no trailing newline; flush is needed because the writer buffers.
                bw.write(POST)
                bw.flush()

                // Get response from the device on the same socket
                br = BufferedReader(
                    InputStreamReader(socket.getInputStream())
                )
                var str: String? = br.readLine()
                // Stops at end of stream or the first empty line and joins lines without
                // separators, so "HTTP/1.1 200 OK" followed by "" becomes "HTTP/1.1 200 OK".
                while (str != null && str.length > 0) {
                    response = response + str
                    str = br.readLine()
                }
                br.close()
                Log.i("CameraConfigViewModel", "configCamera response: $response")
                result = handleResponse(response)
            } catch (ex: java.lang.Exception) {
                Log.e("CameraConfigViewModel", "configCamera ex: $ex")
                ex.printStackTrace()
                // fallback to secondary host if not already tried
                if (!hasTryOldConfig) {
                    // The caller's config stays unchanged; only the copy's host is replaced.
                    val copy = config.copy()
                    copy.host = SelectConnectCameraFragment.HOST_OLD_CAMERA
                    hasTryOldConfig = true
                    // The retry launches a new coroutine that replaces onBoardJob, and
                    // return@launch keeps this attempt from posting, so observers see only the
                    // retry's result.
                    configCamera(copy)
                    return@launch
                }
            } finally {
                // Close errors are swallowed so they cannot replace the result; the reader is
                // already closed on the success path.
                runCatching { bw?.close() }
                runCatching { socket?.close() }
            }
                // Both branches post the same value; it stays false when the reply was not
                // accepted or the fallback attempt also threw.
                if (result == false) {
                    Log.i("CameraConfigViewModel", "configCamera final result: $result")
                    _resultObs.postValue(result)
                } else if (result) {
                    Log.i("CameraConfigViewModel", "configCamera final result: $result")
                    _resultObs.postValue(result)
                }
            }

    }
    private fun handleResponse(res: String): Boolean {
        if (res.isEmpty()) {
            return false
        }
        // Matches anywhere in the joined reply: "HTTP/1.1 200 OK" and "OK" give true, "ERROR 500"
        // gives false.
        return res.contains("200") || res.contains("OK")
    }
    fun cancelOnBoardCamera() {
        onBoardJob?.cancel()
        onBoardJob = null
        // After this call the property reads null, so callers must not assume it still points at
        // the result LiveData.
        sendConfigCameraResult = null
    }
}
