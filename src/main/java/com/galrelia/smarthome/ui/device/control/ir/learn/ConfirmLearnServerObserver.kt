/*
 * Turns a Unit signal into a confirm call: it reads the model's server-learn data, shows a timed
 * progress dialog, records transCode, then calls the fragment's confirm API.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.view.View
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import kotlin.Unit

class ConfirmLearnServerObserver(
    private val model: AirConditionerLearnViewModel,
    private val fragment: AirConditionerLearnFragment,
    private val view: View
) : Observer<Unit> {
    override fun onChanged(t: Unit?) {
        val data = model.dataServerLearn.value ?: return
        fragment.showProcessDialog(
            false,
            true,
            AirConditionerLearnFragment.TIMEOUT_LEARN,
            fragment.getString(R.string.learn_error)
        )
        // A null transCode is stored as an empty string.
        fragment.mTransCodeSave = data.transCode?:""
        fragment.callApiConfirmLearnServer(data)
    }
}
