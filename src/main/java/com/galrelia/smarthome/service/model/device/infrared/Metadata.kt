/*
 * Holds one serializable flag for an infrared device, defaulting to false; implementing
 * Serializable lets it travel through Java serialization.
 */
package com.galrelia.smarthome.service.model.device.infrared

import java.io.Serializable

data class Metadata(
   val toggle : Boolean = false
): Serializable
