/*
 * On each Unit signal, shows a progress dialog limited by TIMEOUT_LEARN with the learn-error text,
 * then sends the model's learn data to callApiLearn.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.view.View
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import kotlin.Unit

class LearnAirDataObserver(
    private val model: AirConditionerLearnViewModel,
    private val fragment: AirConditionerLearnFragment,
    private val view: View
) : Observer<Unit> {
    override fun onChanged(t: Unit?) {
        // The observer reads this data, not the signal, so a change with no data shows no dialog.
        val data = model.dataLearn.value ?: return
        fragment.showProcessDialog(
            false,
            true,
            AirConditionerLearnFragment.TIMEOUT_LEARN,
            fragment.getString(R.string.learn_error)
        )
        fragment.callApiLearn(data)
    }
}
