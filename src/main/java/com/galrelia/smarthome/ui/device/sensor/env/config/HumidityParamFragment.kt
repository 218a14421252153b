/*
 * Supplies the humidity variant of the parameter config fragment. It reports the Humidity sensor
 * type, a title string and a fixed temperature-select position of 0. Before configuration it
 * copies the active adapter row into the gateway configuration map.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting

class HumidityParamFragment: BaseParamConfigFragment() {
    override fun updateDataBeforeConfig() {
        var pos = 1
        var item: EnvParamSetting? = null
        mEnvParamAdapter?.getData()?.let { list ->
            for ((index, envParamSetting) in list.withIndex()) {
                if (envParamSetting.isActive) {
                    // The stored position is 1-based, so the first row gives "1". With no active
                    // row, pos stays 1 and both bounds are written as "0.0".
                    pos = index + 1
                    item = envParamSetting
                    break
                }
            }
        }
        mDeviceEnv?.configurationGatewayHashMap?.apply {
            put("humidity_text", pos.toString())
            put("humidity_low", (item?.value1 ?: 0f).toString())
            put("humidity_high", (item?.value2 ?: 0f).toString())
        }
    }

    override fun getType(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Humidity
    }

    override fun getPosTempSelect(): Int {
        return 0
    }

    override fun getTitle(): String {
        return this.getString(R.string.hud_info)
    }

}
