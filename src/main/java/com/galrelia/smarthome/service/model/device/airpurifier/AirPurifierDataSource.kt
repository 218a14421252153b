package com.galrelia.smarthome.service.model.device.airpurifier

import java.io.IOException

/**
 * Wraps data received over MQTT in a [Result].
 */
class AirPurifierDataSource {

	/**
	 * Wraps data unchanged in Success; a Throwable becomes an IOException Error.
	 */
	fun convertData(data: AirPurifierMqttData): Result<AirPurifierMqttData> {
		return try {
			Result.Success(data)
		} catch (e: Throwable) {
			Result.Error(IOException("Can't convert data from MQTT", e))
		}
	}
}
