/*
 * Supplies the temperature variant of the parameter config fragment and adds a unit choice held in
 * mTempUnit. A listener attached to the adapter after the view is created stores the chosen unit
 * and reloads the rows through initDataConfigTemp. Before configuration, the unit and the active
 * row's position and bounds go into the gateway configuration map.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.os.Bundle
import android.view.View

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting

class TempParamFragment: BaseParamConfigFragment() {

    /**
     * Stays "C" until the header row reports a different unit.
     */
    private var mTempUnit = "C"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached only if mEnvParamAdapter is non-null once super.onViewCreated
        // has run.
        mEnvParamAdapter?.listenerTemp = object : ParamEnvAdapter.TypeTempChoose {
            override fun onTypeChoose(type: String) {
                mTempUnit = type
                initDataConfigTemp(mTempUnit)
            }

        }
    }

    override fun updateDataBeforeConfig() {
        var pos = 1
        var item: EnvParamSetting? = null
        mEnvParamAdapter?.getData()?.let { list ->
            for ((index, envParamSetting) in list.withIndex()) {
                if (envParamSetting.isActive) {
                    // Unlike the humidity fragment, the position here is 0-based, yet the default
                    // with no active row is still 1.
                    pos = index
                    item = envParamSetting
                    break
                }
            }
        }
        mDeviceEnv?.configurationGatewayHashMap?.apply {
            put("temperature_unit", mTempUnit)
            put("temperature_text", pos.toString())
            put("temperature_low", (item?.value1 ?: 0f).toString())
            put("temperature_high", (item?.value2 ?: 0f).toString())
        }
    }

    override fun getType(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Temperature
    }

    override fun getPosTempSelect(): Int {
        // Returns the active row's index, -1 when data exists but no row is active, and 0 when the
        // adapter or its data is null.
        mEnvParamAdapter?.getData()?.let { list ->
            list.forEachIndexed { index, envParamSetting ->
                if (envParamSetting.isActive) return index
            }
            return -1
        }
        return 0
    }

    override fun getTitle(): String {
        return this.getString(R.string.temp_info)
    }
}
