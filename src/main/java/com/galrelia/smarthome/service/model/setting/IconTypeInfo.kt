/*
 * Pairs an iconType string with a name, both required and read-only.
 */
package com.galrelia.smarthome.service.model.setting

data class IconTypeInfo(
    val iconType: String,
    val name: String
)
