/*
 * Holds a nullable scene reference id, so each receiver must handle null before using it.
 */
package com.galrelia.smarthome.service.event.device

data class MsgRemoveSceneFav(val refId: String?)
