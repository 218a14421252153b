/*
 * Re-runs the view model's learn-state check on each change, but only while firstChangeConfig is
 * true.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import androidx.lifecycle.Observer

class ConfigStateObserver(
    private val model: AirConditionerLearnViewModel
) : Observer<Int> {
    override fun onChanged(t: Int?) {
        if (model.firstChangeConfig) {
            model.checkStateLearn()
        }
    }
}
