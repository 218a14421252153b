/*
 * Immutable set of tokens, values and optional routing fields for one plan command; @JvmOverloads
 * gives Java callers constructors without the trailing defaulted arguments.
 */
package com.galrelia.smarthome.service.model.device.plan

data class PlanCommand @JvmOverloads constructor(
    val area: String,
    val commandToken: String,
    val commandValues: Any,
    val customerToken: String,
    val deviceToken: String,
    val deviceTypeToken: String,
    val parentThingToken: String = "",
    val sender: String? = null,
    val isWifi: Boolean? = null,
    val metadata: Any? = null
)
