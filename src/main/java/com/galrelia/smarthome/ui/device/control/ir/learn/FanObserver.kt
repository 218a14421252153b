/*
 * On each fan value change, rechecks learn state if the model's firstChangeConfig is true.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import androidx.lifecycle.Observer

class FanObserver(
    private val model: AirConditionerLearnViewModel
) : Observer<Int> {
    override fun onChanged(t: Int?) {
        if (model.firstChangeConfig) {
            model.checkStateLearn()
        }
    }
}
