/*
 * Maps the brightness rule the user picked to the device's gateway settings before the
 * configuration is sent, and supplies this page's title and sensor type.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.util.Log
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.sensor.EnvParamSetting

class BrightnessParamFragment : BaseParamConfigFragment() {
    override fun getName(): String {
        return BrightnessParamFragment::class.java.simpleName
    }

    override fun getTitle(): String {
        return getString(R.string.brightness_info)
    }

    override fun getType(): ParamsConstant.Sensor {
        return ParamsConstant.Sensor.Brightness
    }

    /**
     * Takes the first option marked active and writes its id, operator and first value into the
     * map returned by mDeviceEnv under the light_ keys. With no active option, the id is written
     * as the text "null", the operator as "" and the limit as "0.0".
     */
    override fun updateDataBeforeConfig() {
        val option = mEnvParamAdapter?.getData()?.firstOrNull {
            it.isActive
        }

        val mapParams = mDeviceEnv?.getConfigurationGatewayHashMap()
        mapParams?.put("light_text", "${option?.id}")
        mapParams?.put("light_equ", option?.operator ?: "")
        mapParams?.put("light_limit", "${option?.value1 ?: 0f}")
        Log.d(
            getName(),
            "updateDataBeforeConfig id:${mapParams?.get("light_text")}; operator:${mapParams?.get(
                "light_equ"
            )}; value:${mapParams?.get("light_limit")}"
        )
    }

    override fun getPosTempSelect(): Int {
        return 0
    }
}
