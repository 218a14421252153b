/*
 * A callback pair that reports whether a connection succeeded or failed; neither method takes
 * arguments.
 */
package com.galrelia.smarthome.service.device.service

interface IOpenhabConnection {
	fun onConnectSuccess()

	fun onConnectFailed()
}
