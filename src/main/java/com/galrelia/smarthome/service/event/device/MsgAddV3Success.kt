/*
 * Carries one success flag, which is false when constructed without arguments.
 */
package com.galrelia.smarthome.service.event.device

data class MsgAddV3Success(val isSuccess: Boolean = false)
