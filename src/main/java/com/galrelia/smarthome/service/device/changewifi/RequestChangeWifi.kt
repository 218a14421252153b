/*
 * Holds a change_wifi request for a device under a parent thing; commandValues stays null until
 * setDataWifi packs the network name and password into it.
 */
package com.galrelia.smarthome.service.device.changewifi

import com.google.gson.Gson

class RequestChangeWifi {
    var commandToken: String = "change_wifi"
    var parentThingToken: String = ""
    var deviceToken: String = ""
    var isWifi: Boolean = true
    var commandValues: CommandValues? = null

    fun setDataWifi(ssId: String, pass: String) {
        val gson = Gson()
        val wifi = Wifi(ssId, pass)
        // Gson turns Wifi("net1", "abc") into the string {"ssid":"net1","pwd":"abc"}, so the
        // credentials travel as a JSON string inside the wifi field.
        val value: String = gson.toJson(wifi)
        commandValues = CommandValues(value)
    }


    data class CommandValues(
        val wifi: String,
    )


    data class Wifi(
        var ssid: String = "",
        var pwd: String = "",
    )
}
