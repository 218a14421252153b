/*
 * Theme entry pairing a numeric id and an Int color with a nameTheme label.
 */
package com.galrelia.smarthome.service.model.setting

data class ThemeInfo(
    val id: Int,
    val color: Int,
    val nameTheme: String
)
