/*
 * Serializable pair of nullable flags, where null means a flag was never set.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class UpdateConfig (
    var enable: Boolean? = null,
    var image_upload: Boolean? = null
): Serializable
