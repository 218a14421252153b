/*
 * Handles one incoming MQTT message for the camera stream fragment held by the scope, choosing a
 * branch by topic: owner changes, camera info, or device telemetry. The invoke method reads the
 * topic and the UTF-8 payload from scope.result. It drops the message if the topic is empty, the
 * fragment is hidden, the topic is not subscribed, or the payload is not JSON. It then compares
 * the topic with three strings built from the device token. Results go back into the fragment's
 * fields and view model, and UI work moves to the main thread through runOnUiThread, withContext
 * or MainScope.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonSyntaxException
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.CameraOwner
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttCameraOwnerInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Holds no state of its own; every field and helper it uses comes from scope.fragment, and the
 * received message comes from scope.result.
 */
internal class NewCameraFragmentMessageHandler(
    private val scope: OnMessageEventScope
) {

    /**
     * Marked suspend because the branches switch to the main dispatcher with withContext; the
     * operator form lets callers run the handler by calling the instance like a function.
     */
    suspend operator fun invoke() {
        with(scope.fragment) {
            // A null topic becomes an empty string, so the isEmpty check below rejects it instead
            // of failing later.
            val topic = scope.result.topic ?: ""
            val data = String(scope.result.payload, Charsets.UTF_8)
            Log.i(
                "NewCameraFragment",
                "MsgMqttData onMessageEvent topic:$topic, data:$data"
            )
            // A null response service counts as not subscribed, so the message is dropped.
            val subscribe = mMqttResponseService?.isSubscribedTopic(topic) ?: false
            if (TextUtils.isEmpty(topic) || !isVisible || !subscribe) {
                return
            }
            if (!isJSONValid(data)) {
                Timber.e("mqtt data is not json format")
                return
            }
            // Built from the same prefix and token as the second topic, plus a suffix from the
            // device's Android id, so the two strings never match the same topic.
            val subscribeTopic1 = "VinIOT/VSMART/" + mDevice.deviceToken + "/device/" + AppUtils.getAndroidId(requireContext())
            val subscribeTopic2 = "VinIOT/VSMART/" + mDevice.deviceToken
            val subscribeTopic3 =
                "VSM/DMP/VSMART/SMH/" + mDevice.deviceToken + "/telemetry"
            //MQTT receive topic owner here
            if (topic == subscribeTopic1) {
                if (data.isNotEmpty()) {
                    val mqttCameraOwnerInfo =
                        mGson.fromJson(data, MqttCameraOwnerInfo::class.java)
                    // Any type other than CameraOwner.Owner.value is only logged.
                    if (mqttCameraOwnerInfo.type == CameraOwner.Owner.value) {
                        val params = mqttCameraOwnerInfo.dataHash
                        if (params != null && params.containsKey("owner")) {
                            // The cast throws if the payload holds a value under "owner" that is
                            // not a Boolean.
                            val isOwner = params["owner"] as Boolean
                            Log.i(
                                this.TAG,
                                "MsgMqttData subscribeTopic1 Receive MQTT message: isOwner = $isOwner"
                            )
                            // A true flag shows a toast and finishes the hosting activity; a false
                            // flag does nothing.
                            if (isOwner) {
                                // The close is skipped whenever isNoChildrenFragmentOver() returns
                                // false.
                                if (!isNoChildrenFragmentOver()) return
                                try {
                                    // Once the fragment is detached, activity is null and the safe
                                    // call skips both the toast and finish.
                                    val activity: Activity? = activity
                                    activity?.runOnUiThread {
                                        Toast.makeText(
                                            activity,
                                            activity.getString(R.string.remove_access_camera_live_stream),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        activity.finish()
                                    }
                                } catch (ex: java.lang.IllegalStateException) {
                                    ex.printStackTrace()
                                    Logger.d("Exception when access activity " + ex.localizedMessage)
                                }
                            }
                        }
                    } else Timber.d("Not handle $data")
                }

                //MQTT receive topic info camera
            } else if (topic == subscribeTopic2) {
                if (data.isNotEmpty()) {
                    val mqttCameraOwnerInfo =
                        mGson.fromJson(data, MqttCameraOwnerInfo::class.java)
                    // The message type picks the branch; "camera_info" can update both the viewer
                    // count and the resolution from one payload.
                    when (mqttCameraOwnerInfo.type) {
                        "camera_info" -> {
                            //update number of live stream viewer
                            var params = mqttCameraOwnerInfo.dataHash
                            if (params != null && params.containsKey("num_participants")) {
                                // The cast to Double? matches how Gson reads JSON numbers into an
                                // untyped map.
                                val viewerCount = params["num_participants"] as Double?
                                Timber.i("update viewers count: $viewerCount")
                                // postValue is used because this suspend function is not switched
                                // to the main thread at this point.
                                viewModel.viewCount.postValue(viewerCount)
                            }
                            //update resolution
                            params = mqttCameraOwnerInfo.dataHash
                            if (params != null && params.containsKey("resolution")) {
                                val resolutionValue = params["resolution"] as Double?
                                Log.i(
                                    "NewCameraFragment",
                                    "MsgMqttData onMessageEvent subscribeTopic2  resolution: $resolutionValue"
                                )
                                // For example, 720.0 becomes 720; if that equals the configured
                                // bitrate resolution, nothing changes. A missing configuration
                                // with a null resolution also counts as equal.
                                val resolution: Int? = resolutionValue?.toInt()
                                if (mDevice.configCamera?.bitrateConfig?.resolution != resolution) {
                                    // Runs the change on the main dispatcher without suspending
                                    // this handler.
                                    MainScope().launch {
                                        changeVideoResolution(resolution)
                                    }
                                }
                            }
                        }
                        "camera_twoway_talk" -> {
                            val params = mqttCameraOwnerInfo.dataHash
                            val janusId: Boolean =
                                if (params != null && params.containsKey("id")) {
                                    // Two-way talk is enabled only when the message id equals the
                                    // video room's myId. A missing id key or a null videoRoomTest
                                    // gives false.
                                    videoRoomTest?.let { it.myId == params["id"] as String } ?: false
                                } else {
                                    false
                                }
                            supportTalk2Way = janusId
                            // The flag is set before this call so that enableTalk2Way sees the new
                            // value on the main thread.
                            withContext(Dispatchers.Main) {
                                enableTalk2Way()
                            }
                        }
                        else -> {
                            Timber.d("not handle $data")
                        }
                    }
                }

                //MQTT receive topic status camera
            } else if (topic == subscribeTopic3) {
                if (data.isNotEmpty()) {
                    // Checks the subscription state again. Together with isCurrentVisible, it
                    // controls whether the telemetry is parsed below.
                    val isRight =
                        mMqttResponseService?.isSubscribedTopic(topic) ?: false
                    try {
                        withContext(Dispatchers.Main) {
                            Log.i(
                                "NewCameraFragment",
                                "MsgMqttData onMessageEvent subscribeTopic3  isRight:" + isRight + " "
                            )
                            // These are plain substring tests on the raw payload. Any payload
                            // containing "change_wifi_status" and "success" anywhere in it shows
                            // the success toast; otherwise the failure toast is shown.
                            if (data.contains("change_wifi_status")) {
                                if (data
                                        .contains(
                                            "success"
                                        )
                                ) {
                                    requireContext().showToast(R.string.change_wifi_success)
                                } else {
                                    requireContext()
                                        .showToast(R.string.change_wifi_unsuccessfully)
                                }
                            }
                        }
                    } catch (exception: JsonSyntaxException) {
                        exception.printStackTrace()
                        return
                    }
                    try {
                        if (isRight && isCurrentVisible) {
                            val mqttNoGwInfo =
                                mGson.fromJson(data, MqttNoGwInfo::class.java)
                            // Telemetry for any other thing token is ignored.
                            if (mqttNoGwInfo.thing_token == mDevice.deviceToken) {
                                val valuesHash = mqttNoGwInfo.valuesHash
                                if (valuesHash != null && valuesHash.containsKey("status") && valuesHash["status"] != null) {
                                    val cameraStatus =
                                        valuesHash["status"] as String?
                                    //checking for reconnect stream when receive event offline and online turn off listener offline
                                    shouldTryReconnect =
                                        !cameraStatus.equals(
                                            "OFFLINE",
                                            ignoreCase = true
                                        )
                                    // Resets the reconnect attempt counter on every status
                                    // message.
                                    connectingTimeCount = 0
                                    Log.i(
                                        this.TAG,
                                        "Receive MQTT message status $cameraStatus $shouldTryReconnect"
                                    )
                                    handleCameraState(
                                        cameraStatus.equals(
                                            "OFFLINE",
                                            ignoreCase = true
                                        )
                                    )
                                }
                                if (valuesHash != null && valuesHash.containsKey("isPlayBack")) {
                                    val isPlayback =
                                        valuesHash.getOrDefault("isPlayBack", false) as Boolean
                                    Log.i(
                                        this.TAG,
                                        "Handle for update isplayback = $isPlayback - $mIsPlayback - $isCurrentVisible"
                                    )
                                    // isPlayback is read before launching, so the coroutine uses
                                    // this message's value.
                                    MainScope().launch {
                                        if (isPlayback) {
                                            mIsPlayback = true
                                            // The non-null assertion throws if the fragment's view
                                            // has already been destroyed when the coroutine runs.
                                            view!!.findViewById<View>(R.id.livestreamDotView)?.visibility =
                                                View.INVISIBLE
                                            view!!.findViewById<TextView>(R.id.livestreamTextView)?.visibility =
                                                View.INVISIBLE
                                        } else {
                                            // Reconnects only when switching from playback back to
                                            // live, that is, when mIsPlayback was true and the new
                                            // value is false, the fragment is visible and
                                            // isPlayLive() holds. The check must come before
                                            // mIsPlayback is reset below, or the comparison would
                                            // always be equal.
                                            if (mIsPlayback != isPlayback && isCurrentVisible && isPlayLive()) {
                                                processReconnectStream()
                                                // Counts this reconnect; the counter is reset to
                                                // zero whenever a status message arrives.
                                                connectingTimeCount++
                                            }
                                            mIsPlayback = false
                                            view!!.findViewById<View>(R.id.livestreamDotView)?.visibility =
                                                View.VISIBLE
                                            view!!.findViewById<TextView>(R.id.livestreamTextView)?.visibility =
                                                View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    } catch (exception: JsonSyntaxException) {
                        exception.printStackTrace()
                    }
                }
            } else if (data.isNotEmpty()) {
                Timber.d("Not handle case : $data")
            }
        }
    }
}
