/*
 * Connects the device list's firmware-update action to a confirmation dialog built from string
 * resources, and forwards to the fragment only on confirmation.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.dialog.ChooseDialog

/**
 * Asks before updating one device. The token, possibly null, goes unchanged to updateDeviceOta.
 */
class DeviceItemClickListener(val fragment: DeviceManagementFragment) : DeviceManagementAdapter.ItemClickListener {
    override fun onUpdateOta(deviceToken: String?) {
        val dialog = ChooseDialog.newInstance(
            fragment.getString(R.string.update_firmware), fragment.getString(R.string
                .update_firmware_confirm), fragment.getString(R.string.yes), fragment.getString(R.string.no)
        )
        // Both callbacks dismiss the dialog themselves, and the anonymous listener captures this
        // click's deviceToken.
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                dialog.dismiss()
                fragment.updateDeviceOta(deviceToken)
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })
        // The dialog closes only through its buttons.
        dialog.isCancelable = false
        val fm = fragment.activity?.supportFragmentManager
        // fm is null once the fragment has no activity, and the !! then throws before anything
        // shows.
        dialog.show(fm!!, "ConfirmUpdateOta")
    }
}
