/*
 * The template calls sendCommand with the wanted on/off state. sendCommand takes the first channel
 * linked to MUTE_KEY and passes it with ON or OFF to doSendCmd. callCmdInSW sends through
 * GoogleHomeService and ignores the result. onDeviceOtherDisplayValue starts from the device's
 * current disconnected flag and status, changes them according to the message kind, and passes
 * both to updateStatus.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

/**
 * Control screen of a Google Home speaker: the on/off button of the template switches its
 * microphone (the "mute" item, ON while listening), and measurements of that item update the
 * button the same way GoogleHomeSyncValueImpl stores them.
 */
class GoogleHomeFragment : BaseTemplateFragment() {
    companion object {
        const val MUTE_KEY = "mute"

        fun newInstance(device: DeviceEntity) = GoogleHomeFragment().apply {
            arguments = Bundle().apply { putSerializable("device_data", device) }
        }
    }

    private val mGoogleHomeService: ICommandService by lazy { GoogleHomeService() }

    override fun sendCommand(isOn: Boolean) {
        val links = mDevice?.itemChannelLinkHashMap ?: return
        // When no mute channel is linked, an empty channel string is still passed on.
        val channel = AppUtils.getItemValueList(links, MUTE_KEY)?.getOrNull(0) ?: ""
        doSendCmd(channel, if (isOn) "ON" else "OFF")
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        try {
            // Both listener callbacks are empty, so the API call's outcome changes nothing on
            // screen; only an exception is logged.
            mGoogleHomeService.doSendCmdViaApi(activity, channelLink, command, mDevice, null, object : ICommandListener {
                override fun onSendFailed() {}
                override fun onSendSuccess() {}
            })
        } catch (e: Exception) {
            LogUtils.e("Send command Google Home error")
        }
    }

    override fun onDeviceOtherDisplayValue(msgInfo: MqttMsgInfo?) {
        val info = msgInfo ?: return
        // Messages for other devices are dropped; a null token on either side is compared as
        // empty.
        if ((info.thing_token ?: "") != (mDevice?.deviceToken ?: "")) return
        var disconnected = mDevice?.isDisconnected ?: false
        var status = mDevice?.status ?: ""
        when (DeviceUtils.getTypeMeasureOrState(info)) {
            "refresh" -> {
                // If there is no refresh service or no state, handling ends without an update.
                // Each field left null keeps its current value.
                val state = mRefreshService?.getGoogleHomeState(info) ?: return
                state.isDisconnect?.let { disconnected = it }
                state.isActive?.let { status = if (it) "active" else "off" }
            }
            "RegisterDevice" -> disconnected = !(DeviceUtils.isDeviceActive(info) ?: return)
            "DeviceMeasurement" -> {
                val valuesHash = info.valuesHash ?: return
                // A key such as "speaker_mute" passes this check, while "speaker_volume" alone
                // does not.
                if (valuesHash.keys.none { it.endsWith("_$MUTE_KEY") }) return
                val value = AppUtils.getValueFromKey(valuesHash, "itemState") ?: ""
                // Both checks run, so a value containing both ON and OFF ends as off.
                if (value.contains("ON")) status = "active"
                if (value.contains("OFF")) status = "off"
            }
            else -> return
        }
        updateStatus(disconnected, mDevice?.isFirmUpdating ?: false, status)
    }
}
