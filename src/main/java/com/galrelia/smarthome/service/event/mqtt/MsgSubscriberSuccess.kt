/*
 * Carries one success flag that defaults to false unless it is set.
 */
package com.galrelia.smarthome.service.event.mqtt

data class MsgSubscriberSuccess(val isSuccess: Boolean = false)
