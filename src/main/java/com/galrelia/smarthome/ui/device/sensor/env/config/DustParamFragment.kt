/*
 * Supplies the dust (PM2.5) page, which writes no gateway settings before configuring and hides
 * its choose button.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant

class DustParamFragment : BaseParamConfigFragment() {

    override fun getTitle(): String {
        return getString(R.string.dust_25)
    }

    override fun getType(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Dust
    }

    override fun getPosTempSelect(): Int {
        return 0
    }

    override fun updateDataBeforeConfig() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // INVISIBLE rather than GONE keeps the button's space, so the layout lines up with the
        // other parameter pages.
        view.findViewById<AppCompatButton>(R.id.btn_choose).visibility = View.INVISIBLE
    }
}
