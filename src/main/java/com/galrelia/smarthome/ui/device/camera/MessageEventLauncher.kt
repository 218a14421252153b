/*
 * Handles an MQTT message for the playback camera screen on the IO dispatcher by decoding the
 * UTF-8 payload as JSON into a value map. Messages with an empty or unsubscribed topic, or that
 * arrive after the fragment is no longer valid, are dropped. A "status" key updates the connection
 * state on the main thread. An "isPlayBack" key is turned into a playback message for the view
 * model, but only while no URL is playing.
 */
package com.galrelia.smarthome.ui.device.camera

import android.text.TextUtils
import android.util.Log

import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.ui.device.FilePlayBackStatus
import com.galrelia.smarthome.ui.device.MQTTPlaybackMessage
import com.galrelia.smarthome.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FragmentPlaybackCamera.launchMessageEvent(event: MsgMqttData) {
    withContext(Dispatchers.IO) {
        val topic = event.topic
        val data = String(event.payload, Charsets.UTF_8)
        Log.i("FragmentPlaybackCamera", "onMessageEvent: topic:$topic, data:$data, isPlayingUrl: ${viewModel.isPlayingUrl()}")
        // An empty topic cannot match a subscription, so the message is dropped before the
        // response service is asked.
        if (TextUtils.isEmpty(topic)) {
            Log.d("FragmentPlaybackCamera", "onMessageEvent: topic is empty ----> ignore")
            return@withContext
        }
        val controlResponseService = this@launchMessageEvent.mMqttResponseService
        // A null response service counts as not subscribed, so the message is ignored.
        val isSubscribed = controlResponseService?.isSubscribedTopic(topic) ?: false
        Log.d("FragmentPlaybackCamera", "onMessageEvent: isRight:$isSubscribed")
        if (!isSubscribed || !isValidFragment()) {
            Log.e("FragmentPlaybackCamera", "onMessageEvent: isRight = false ----> ignore ")
            return@withContext
        }
        // valuesHash may be null, and each branch below checks for null before reading keys.
        val mqttData = mGson.fromJson(data, MqttNoGwInfo::class.java).valuesHash
        LogUtils.d(this@launchMessageEvent.getName(), "onMessageEvent status:${mqttData?.get("status")}, isOnline:${"ONLINE" == mqttData?.get("status")}")
        if (mqttData != null && mqttData.containsKey("status")) {
            // Only the exact string "ONLINE" counts as online; any other status value posts
            // offline.
            val isOnline = "ONLINE" == mqttData["status"]
            withContext(Dispatchers.Main) {
                postConnectionStatus(isOnline)
            }
        }
        if (mqttData != null && mqttData.containsKey("isPlayBack") && isValidFragment() && !viewModel.isPlayingUrl()) {
            // With playback off, only a message that also carries "file_stop" yields a message and
            // clears the list selection by setting position -1; any other message leaves
            // playbackMessage null.
            val playbackMessage = if (false == mqttData["isPlayBack"]) {
                if (mqttData.containsKey("file_stop")) {
                    val message = MQTTPlaybackMessage(false, FilePlayBackStatus.NONE)
                    withContext(Dispatchers.Main) {
                        mAdapter.position = -1
                        mAdapter.notifyDataSetChanged()
                    }
                    message
                } else {
                    null
                }
            } else if (mqttData.containsKey("file_start")) {
                val value = mqttData["file_start"] as String
                MQTTPlaybackMessage(true, FilePlayBackStatus.START, value)
            } else if (mqttData.containsKey("file_stop")) {
                val value = mqttData["file_stop"] as String
                MQTTPlaybackMessage(true, FilePlayBackStatus.STOP, value)
            } else {
                null
            }
            // playbackMessage may be null here and is still passed on whenever an activity is
            // attached.
            activity?.let {
                viewModel.handleMqttPlaybackMessage(
                    it, playbackMessage, mTimeSlotIndex)
            }
        }
    }
}
