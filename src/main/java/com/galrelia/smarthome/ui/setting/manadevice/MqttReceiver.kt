/*
 * Receives MQTT callbacks for the device management fragment and updates its state. The
 * connection, status and exception callbacks keep fragment.mIsMqttConnected current, with the
 * latest callback deciding its value. A failed subscription stops the refresh spinner. Incoming
 * messages are decoded on Dispatchers.Default and passed to handleMqttUpdateState only under three
 * conditions: a response service exists, it reports the topic as subscribed, and the topic
 * contains "/requestOTA".
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.quavidex.mqttservice.MQTTServiceReceiverSw

class MqttReceiver(val fragment: DeviceManagementFragment) :
    MQTTServiceReceiverSw() {
    override fun onSubscriptionSuccessful(context: Context?, requestId: String?, topic: String) {
        Log.i("DeviceManagementFragment", "Subscribed to OTA: " + topic)
    }

    override fun onSubscriptionError(
        context: Context?,
        requestId: String?,
        topic: String,
        exception: Exception
    ) {
        // Stops the pull-to-refresh spinner so the screen does not stay in its loading state after
        // the subscription fails.
        fragment?.swipeLayout?.isRefreshing = false
        Log.e("DeviceManagementFragment", "onSubscriptionError Can't subscribe to OTA$topic" + ": " + exception.message)
    }

    override fun onPublishSuccessful(context: Context?, requestId: String?, topic: String) {
        Log.i("DeviceManagementFragment", "onPublishSuccessful -OTA: $topic ")
    }

    override fun onMessageArrived(context: Context?, topic: String?, payload: ByteArray?) {
        fragment.launch(Dispatchers.Default) {
            try {
                // A null payload throws here and is caught below, along with any failure in the
                // handling.
                val result = String(payload!!)
                Log.i("DeviceManagementFragment", "onMessageArrived - on OTA $topic: $result")
                if (fragment?.mMqttResponseService == null) return@launch
                if (!TextUtils.isEmpty(topic)) {
                    if (fragment?.mMqttResponseService?.isSubscribedTopic(topic) == true) {
                        // Subscribed topics without "/requestOTA" are ignored.
                        if (topic!!.contains("/requestOTA")) {
                            fragment.handleMqttUpdateState(result)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are only printed, so the message is dropped and not retried.
                e.printStackTrace()
            }
        }
    }

    override fun onConnectionSuccessful(context: Context?, requestId: String?) {
        Log.i("DeviceManagementFragment", "onConnectionSuccessful - ")
        fragment.mIsMqttConnected = true
    }

    override fun onException(context: Context?, requestId: String, exception: Exception) {
        LogUtils.e("OTA: $requestId:${exception.cause}")
        // Any reported exception counts as disconnected until a later success or status callback
        // sets the flag again.
        fragment.mIsMqttConnected = false
    }

    override fun onConnectionStatus(context: Context?, connected: Boolean) {
        Log.i("DeviceManagementFragment", "onConnectionStatus - $connected ")
        fragment.mIsMqttConnected = connected
    }
}
