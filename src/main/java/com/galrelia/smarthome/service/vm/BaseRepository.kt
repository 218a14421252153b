package com.galrelia.smarthome.service.vm

import android.content.Context
import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.utils.PreferencesUtiles

/**
 * Subclasses fetch their data and report it through getData's callback.
 */
abstract class BaseRepository<T> {

    protected val mGson: Gson by lazy { Gson() }

    abstract fun getData(callback: (Boolean, ResultOf<T>) -> Unit)

    // Uses the saved openHAB address, or the default local host when none is set
    protected fun getServerOpenHabIp(context: Context) = let {
        val ip = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!ip.isNullOrEmpty()) {
            "https://$ip/rest/"
        } else {
            "https://openhabianpi.local/rest/"
        }
    }
}
