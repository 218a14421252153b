/*
 * Holds three optional name and type strings, each null unless supplied.
 */
package com.galrelia.smarthome.service.model.mode

import androidx.annotation.Keep

@Keep
data class MetaDataCommand(
    val cmd_name: String? = null,
    val cmd_type: String? = null,
    val command_type: String? = null
)
