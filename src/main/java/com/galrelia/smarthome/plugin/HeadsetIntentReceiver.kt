/*
 * Turns wired headset plug broadcasts and Bluetooth headset connection broadcasts into
 * HeadSetAction events. Each event is sent under HEADSET_EVENT to callbacks registered through
 * subscriber. Subscriptions are keyed by an integer, and unSubscriber removes them by that key.
 * isHeadsetBluetoothConnected asks the default Bluetooth adapter directly instead of relying on
 * the broadcasts, and returns false when the device has no adapter.
 */
package com.galrelia.smarthome.plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galrelia.smarthome.utils.DataEvent
import com.galrelia.smarthome.utils.HandleCallbackImpl
import timber.log.Timber

class HeadsetIntentReceiver: BroadcastReceiver() {

    /**
     * Each receiver owns its own registry, so subscribers only hear about broadcasts that this
     * instance received.
     */
    private var handleCallback = HandleCallbackImpl()

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        Timber.d("Headset Receiver Action: $action")
        when (action) {
            Intent.ACTION_HEADSET_PLUG -> {
                // The state extra is 1 when plugged and 0 when unplugged. When the extra is
                // missing the default is -1, which falls to else and sends no event.
                when(intent.getIntExtra("state", -1)) {
                    1 -> {
                        Timber.d("Headset Receiver Plugged")
                        handleCallback.sendEvent(HEADSET_EVENT, DataEvent(HeadSetAction.HEADSET_CONNECTED))
                    }
                    0 -> {
                        Timber.d("Headset Receiver Unplugged")
                        handleCallback.sendEvent(HEADSET_EVENT, DataEvent(HeadSetAction.HEADSET_DISCONNECTED))
                    }
                    else -> Timber.d("I have no idea what the headset state is")
                }
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val connectionState = intent.extras!!
                    .getInt(BluetoothProfile.EXTRA_STATE)
                Timber.d("Headset Bluetooth connectionState $connectionState")
                // Only the connected and disconnected states produce events. Intermediate states
                // such as connecting are logged and dropped.
                when (connectionState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Timber.e("Headset Bluetooth connected is true")
                        handleCallback.sendEvent(HEADSET_EVENT, DataEvent(HeadSetAction.HEADSET_BLUETOOTH_CONNECTED))
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Timber.d("Headset Bluetooth connected is false")
                        handleCallback.sendEvent(HEADSET_EVENT, DataEvent(HeadSetAction.HEADSET_BLUETOOTH_DISCONNECTED))
                    }
                }
            }
        }
    }

    fun subscriber(
        key: Int, tag: String,
        action: (event: String, data: DataEvent) -> Unit
    ) {
        handleCallback.subscriber(key, tag, action)
    }

    fun unSubscriber(key: Int) {
        handleCallback.removeSubscriber(key)
    }

    /**
     * A null adapter gives a null state, which is not equal to STATE_CONNECTED, so the result is
     * false.
     */
    fun isHeadsetBluetoothConnected(): Boolean {
        val profileConnectionState = BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET)
        return profileConnectionState  == BluetoothProfile.STATE_CONNECTED
    }
}


/**
 * The event name used by both the sender here and the filter in the controller's subscription
 * callback.
 */
const val HEADSET_EVENT = "Headset Event"
