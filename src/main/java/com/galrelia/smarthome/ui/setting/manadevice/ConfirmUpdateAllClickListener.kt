/*
 * Shows a non-cancelable yes/no dialog when the view is clicked. Yes closes it and asks the
 * fragment to update firmware on all devices, and No only closes it.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.dialog.ChooseDialog

class ConfirmUpdateAllClickListener(val fragment: DeviceManagementFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = ChooseDialog.newInstance(
            fragment.getString(R.string.update_firmware), fragment.getString
                (R.string.update_firmware_confirm_all),
            fragment.getString(R.string.yes), fragment.getString(R.string.no)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                dialog.dismiss()
                fragment.updateOtaAllDevices()
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })
        // Back press and touches outside cannot close it, so the user must choose one of the two
        // buttons.
        dialog.isCancelable = false
        val fm = fragment.activity?.supportFragmentManager
        // The fragment must be attached to an activity here, because fm is null otherwise and the
        // !! throws.
        dialog.show(fm!!, "ConfirmUpdateAllOta")
    }
}
