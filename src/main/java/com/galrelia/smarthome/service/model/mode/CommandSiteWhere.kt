/*
 * Bundles command values of any type with an area and token strings; the last four fields are
 * optional.
 */
package com.galrelia.smarthome.service.model.mode

import androidx.annotation.Keep

@Keep
data class CommandSiteWhere @JvmOverloads constructor(
    val area: String,
    val commandToken: String,
    val commandValues: Any,
    val customerToken: String,
    val deviceToken: String,
    val deviceTypeToken: String,
    val parentThingToken: String = "",
    val sender: String? = null,
    val isWifi: Boolean? = null,
    val metadata:Any? = null
)
