/*
 * Handles the result of a permission request for reconnecting a device over Bluetooth. Once every
 * permission is granted, it either asks the user to turn on location or opens BleVersion3Activity
 * with the device's details. It works through the fragment's shared state: it stores the prompt in
 * mTurnOnBleDialog and serializes the payload with mGson. The fragment receives the outcome under
 * request code 1 from the settings screen, or 999 from the reconnect activity.
 */
package com.galrelia.smarthome.ui.device.info

import android.content.Intent
import android.os.Build
import android.provider.Settings

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.ble.UserReconnectBle
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil

class AskPermissionCallback(
    private val fragment: DeviceInfoFragment,
    private val deviceData: DeviceEntity,
    private val nameTypeDisplay: String,
    private val nameType: String
) : PermissionUtil.PermissionResult {

    override fun onGrantedAll() {
        // The location check only runs on API 23 and up. Older devices skip it and go straight to
        // the reconnect launch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AppUtils.checkGPSIsOpen(fragment.context)) {
                // The dialog is kept on the fragment so the listener callbacks below can dismiss
                // the same instance.
                fragment.mTurnOnBleDialog = ChooseDialog.newInstance(fragment.getString(R.string.notification), fragment.getString(R.string.gpsNotifyMsg),
                    fragment.getString(R.string.go_setting), fragment.getString(R.string.cancel))
                fragment.mTurnOnBleDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                    override fun onConfirmed() {
                        fragment.mTurnOnBleDialog?.dismiss()
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        // Nothing here retries the flow after the user returns from settings. Any
                        // retry has to start from the fragment's result handling.
                        fragment.startActivityForResult(intent, 1)
                    }

                    override fun onCancel() {
                        fragment.mTurnOnBleDialog?.dismiss()
                        // Cancelling the location prompt leaves the screen instead of continuing
                        // without location.
                        fragment.backFragment(1)
                    }
                })

                // If fragmentManager is null, the dialog is never shown, but the method still
                // returns, so nothing else happens.
                fragment.fragmentManager?.let { fragment.mTurnOnBleDialog?.show(it, "") }
                return
            }
        }

        // A missing key becomes an empty string, so UserReconnectBle never receives null values.
        val user =
            AppUtils.getValueFromKey(deviceData.configurationGatewayHashMap, "mqttU")
                ?: ""
        val pwd =
            AppUtils.getValueFromKey(deviceData.configurationGatewayHashMap, "mqttP")
                ?: ""
        LogUtils.d("Info ble reconnect: $user")
        val intent = Intent(fragment.context, BleVersion3Activity::class.java)
        intent.putExtra(
            "device_name",
            nameTypeDisplay
        )
        intent.putExtra(
            "device_type", nameType
        )
        intent.putExtra("ble_version", DeviceUtils.BleVersion.Version3.version)
        intent.putExtra("mode", 2)
        // The payload is a JSON string built with the fragment's Gson. The receiving activity must
        // parse the same shape.
        intent.putExtra("user_data", fragment.mGson.toJson(UserReconnectBle(user, pwd)))
        fragment.startActivityForResult(intent, 999)
    }

    override fun onError() {}
}
