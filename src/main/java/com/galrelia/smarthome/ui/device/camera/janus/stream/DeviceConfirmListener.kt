/*
 * Swaps the camera shown by a NewCameraFragment for one picked from its list of other devices once
 * the user confirms a ChooseDialog. The confirm path trades the two devices between mDevice and
 * mListAnotherDevices, refreshes the title, device info and adapter, and then tears down and
 * rebuilds the stream.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import kotlinx.coroutines.launch

class DeviceConfirmListener(
    private val fragment: NewCameraFragment,
    private val dialog: ChooseDialog,
    private val position: Int
) :
    ChooseDialog.OnConfirmListener {

    override fun onConfirmed() {
        // The dialog is dismissed and its listener cleared before any fragment state is touched.
        dialog.dismiss()
        dialog.setOnConfirmListener(null)
        val current = fragment.mDevice
        // Example: with current A, list [B, C] and position 1, mDevice becomes C, the list grows
        // to [B, C, A], and removing C leaves [B, A].
        fragment.mDevice = fragment.mListAnotherDevices[position]
        fragment.mListAnotherDevices.add(current)
        fragment.mListAnotherDevices.remove(fragment.mDevice!!)
        fragment.mDeviceAdapter?.addDatas(fragment.mListAnotherDevices)
        fragment.requireView().findViewById<TextView>(R.id.title_bar)?.text = fragment.mDevice?.deviceName
        fragment.initInforDevices()
        fragment.remoteRender?.clearImage()
        // The old room is disconnected before initStream runs, because both calls run in order
        // inside one coroutine.
        fragment.launch { fragment.disconnectRoom() ; fragment.initStream() }
        fragment.showProcessDialog(false)
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
