/*
 * On each Unit signal, shows a progress dialog limited by TIMEOUT_LEARN, then sends the model's
 * server-learn data to callApiServerLearn.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.view.View
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import kotlin.Unit

class LearnAirServerObserver(
    private val model: AirConditionerLearnViewModel,
    private val fragment: AirConditionerLearnFragment,
    private val view: View
) : Observer<Unit> {
    override fun onChanged(t: Unit?) {
        // This is the same data the confirm observer uses, but no transCode is stored, and null
        // data stops here.
        val data = model.dataServerLearn.value ?: return
        fragment.showProcessDialog(
            false,
            true,
            AirConditionerLearnFragment.TIMEOUT_LEARN,
            fragment.getString(R.string.learn_error)
        )
        fragment.callApiServerLearn(data)
    }
}
