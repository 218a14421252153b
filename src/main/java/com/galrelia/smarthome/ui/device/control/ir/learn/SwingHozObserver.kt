/*
 * The emitted value itself is ignored; each change triggers checkStateLearn only when
 * firstChangeConfig is true.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import androidx.lifecycle.Observer

class SwingHozObserver(
    private val model: AirConditionerLearnViewModel,
    ) : Observer<Int> {
    override fun onChanged(t: Int?) {
        if (model.firstChangeConfig) {
            model.checkStateLearn()
        }
    }
}
