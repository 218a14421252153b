/*
 * Serializable schedule with a nullable auto_upgrade string plus hour and minute, all null by
 * default.
 */
package com.galrelia.smarthome.service.model.device.camera

import java.io.Serializable

data class UpgradeScheduleConfig (
    var auto_upgrade: String? = null,
    var hour: Int? = null,
    var minute: Int? = null
): Serializable
