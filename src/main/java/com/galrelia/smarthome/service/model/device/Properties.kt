/*
 * A serializable holder for an optional firmware version, null by default.
 */
package com.galrelia.smarthome.service.model.device

import java.io.Serializable

data class Properties(val firmwareVersion: String? = null) : Serializable
