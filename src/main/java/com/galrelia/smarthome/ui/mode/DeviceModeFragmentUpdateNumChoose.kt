/*
 * Counts the chosen devices on a background dispatcher, then on the main thread refreshes the
 * check box state and labels the done button with that count.
 */
package com.galrelia.smarthome.ui.mode

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.galrelia.smarthome.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun DeviceModeFragment.updateNumChooseScope() {
    lifecycleScope.launch {
        coroutineScope {
            var numChoose = 0
            // Count the selected devices off the main thread
            withContext(Dispatchers.Default) {
                // withContext suspends until this block finishes, so the main-thread step reads
                // the final count.
                numChoose = mDeviceEntities.filter { it.isChoose }.size
            }
            withContext(Dispatchers.Main) {

                setCheckBoxValue()

                // Zero and any count above one use the plural string, so two chosen devices show
                // it with 2; only exactly one uses the singular string.
                if (numChoose == 0) {
                    // If the fragment has no view, the safe calls leave the label unset.
                    view?.findViewById<AppCompatButton>(R.id.btn_done)?.text =
                        getString(R.string.add_num_devices_to_scene, numChoose)
                } else
                    if (numChoose > 1) {
                        view?.findViewById<AppCompatButton>(R.id.btn_done)?.text =
                            getString(R.string.add_num_devices_to_scene, numChoose)
                    } else {
                        view?.findViewById<AppCompatButton>(R.id.btn_done)?.text =
                            getString(R.string.add_num_device_to_scene, numChoose)
                    }
            }
        }
    }
}
