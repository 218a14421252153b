/*
 * Maps each gateway action, including remove, replace and bind, to its uppercase code.
 */
package com.galrelia.smarthome.service.model

enum class GatewayAction(@get:JvmName("action") val action: String) {
    Remove("REMOVE_GATEWAY"),
    Replace("REPLACE_GATEWAY"),
    Bind("BIND_GATEWAY"),
    Home("HOME_ONLY");
    fun getAction() = action
}
