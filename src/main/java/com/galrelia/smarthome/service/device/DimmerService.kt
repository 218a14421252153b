/*
 * Treats a dimmer as active when its value is non-empty and lacks "OFF".
 */
package com.galrelia.smarthome.service.device

import android.text.TextUtils

class DimmerService : BaseService() {

    override fun isActive(value: String?): Boolean {
        return !TextUtils.isEmpty(value) && !value!!.contains("OFF")
    }
}
