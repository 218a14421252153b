package com.galrelia.smarthome.service.model

/**
 * A lamp mode in the mode list: its name, icon and colour ("#RRGGBB").
 */
data class LampInfo(val modeName: String, val resId: Int, val color: String)
